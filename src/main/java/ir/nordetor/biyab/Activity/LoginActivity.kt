/*
 * Runs the login flow as four fragments inside a ViewGroupSwitcher, and picks the first one to
 * show from an intent extra. After that, integer events arriving on the "stepViewPager" and
 * "stopCounter" observer channels move between the pages. The activity registers for both channels
 * in onCreate and unregisters in onDestroy.
 */
package ir.nordetor.biyab.Activity

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView

import com.talrafen.commontools.Utils.Permision.PermisionUtils
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewGroupSwitcher

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Fragment.Login.ChangeLocationFragment
import ir.nordetor.biyab.Fragment.Login.LoginFragment
import ir.nordetor.biyab.Fragment.Login.RegisterUserFragment
import ir.nordetor.biyab.Fragment.Login.ValidationCodeFragment
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BeeyabBaseActivity(), IntObserver.IntDataObserver {

    // Page order is fixed by setupViewPager: 0 login, 1 validation code, 2 change location, 3
    // register user. The switcher is null until onCreate, and onBackPressed force-unwraps it.
    private var viewChanger: ViewGroupSwitcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        //注册监听事件
        IntObserver.getInstance("stepViewPager").addObserver(this)
        // onDataChanged ignores any value other than 1, 2 or 3, including the -10 that this
        // activity itself sends on "stopCounter".
        IntObserver.getInstance("stopCounter").addObserver(this)



        setupSMSReceiver()

        // viewGroup comes from the synthetic layout import, so this line must run after
        // setContentView.
        viewChanger = ViewGroupSwitcher(viewGroup)


        initilize()
        onClick()
    }

    private fun onClick() {

    }

    private fun initilize() {
        // The fragment manager is stored globally before the fragments are added.
        Beeyab.fragmentManagerV4 = this.supportFragmentManager
        setupViewPager()
    }

    private fun setupViewPager() {
        val bundle = Bundle()
        // Only the register page receives the "checkTitle" argument.
        bundle.putString("checkTitle", "1")
        val registerUserFragment = RegisterUserFragment()
        registerUserFragment.arguments = bundle
        viewChanger?.addView(LoginFragment())
        viewChanger?.addView(ValidationCodeFragment())
        viewChanger?.addView(ChangeLocationFragment())
        viewChanger?.addView(registerUserFragment)

        // A "checkStepRegister" extra of "1" opens the register page (3) and "2" opens change
        // location (2). A missing extra makes the nullable equals return false, so the flow starts
        // at login (0).
        if (intent.getStringExtra("checkStepRegister").equals("1",false)){
            viewChanger?.showView(3)
        }else if (intent.getStringExtra("checkStepRegister").equals("2",false)){
            viewChanger?.showView(2)
        }else{
            viewChanger?.showView(0)
        }



    }

    override fun onDestroy() {
        super.onDestroy()
        IntObserver.getInstance("stepViewPager").removeObserver(this)
        IntObserver.getInstance("stopCounter").removeObserver(this)
    }

    override fun onBackPressed() {
        // Back steps to the previous page only from the validation page. On any other page it
        // closes the activity.
        if (viewChanger!!.currentItem!! == 1){

            IntObserver.getInstance("stopCounter").informObservers(-10)
            viewChanger!!.showView(viewChanger!!.currentItem!!-1)
        }else {
            super.onBackPressed()
            finish()
        }
    }

    // The checks are independent, so each event code selects exactly one page.
    override fun onDataChanged(intData: Int) {

        //فرستادن کد تایید
        if (intData==1){

            Toast.makeText(this,resources.getString(R.string.send_validation_code),Toast.LENGTH_SHORT).show()
            viewChanger?.showView(1)
        }

        if (intData==2){
            val view=findViewById<AppCompatImageView>(R.id.imgTitle)
            view.visibility=View.GONE
            viewChanger?.showView(3)

        }

        if (intData==3){
            // Saves the login flag as "-2" before showing the change location page.
            BiyabSharedPreferencesHelper(Beeyab.context).setIsLoggin("-2")
            viewChanger?.showView(2)
        }

    }

    private fun setupSMSReceiver() {
        requestPermisions(arrayOf(Manifest.permission.RECEIVE_SMS), object : PermisionUtils.PermisionGrantListener {
            override fun onPermisionGranted() {
            }

            override fun onPermisionDenied() {
            }
        })
    }

}
