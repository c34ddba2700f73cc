/*
 * Collects a mobile number, checks it, and asks the server to send a validation code to it.
 * Pressing Enter in the phone field and tapping the send button both lead to continueLogin, which
 * checks the input and only then calls sendRequest. Tapping the root layout only hides the
 * keyboard. When the request succeeds, the number is saved in shared preferences and 1 is
 * published on the "stepViewPager" IntObserver. The fragment joins that channel in onViewCreated
 * and leaves it in onDestroy.
 */
package ir.nordetor.biyab.Fragment.Login

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatEditText

import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.BiyabUtils

import retrofit2.HttpException

class LoginFragment : ViewContainerFragment(), IntObserver.IntDataObserver {
    private var contentView: View? = null

    override val viewRes: Int get() {
        return R.layout.fragment_login
    }


    override fun onDestroy() {
        super.onDestroy()
        // This removal pairs with the addObserver call in onViewCreated, so the registration does
        // not outlive the fragment.
        IntObserver.getInstance("stepViewPager").removeObserver(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        IntObserver.getInstance("stepViewPager").addObserver(this)
        // Both setup methods find their views through requireView(), which returns the view only
        // after it has been created, so they run here rather than earlier.
        initilize()
        onClick()
    }


    private fun initilize() {
        (requireView().findViewById(R.id.edtPhone) as AppCompatEditText).setSelection((requireView().findViewById(R.id.edtPhone) as AppCompatEditText).length())
        (requireView().findViewById(R.id.edtPhone) as AppCompatEditText).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Only key-down is acted on, so one press of Enter (a down and an up event) sends
                // once. Returning true consumes the key; other keys return false and edit the text
                // as usual.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                       continueLogin()
                        return true
                    }
                }
                return false
            }
        })
    }

    private fun closeKeyboard() {
        (Beeyab.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(
                (requireView().findViewById(R.id.edtPhone) as AppCompatEditText)
                    .getWindowToken(), 0)
    }

    private fun onClick() {

        (requireView().findViewById(R.id.btnSend) as Button).setOnClickListener { continueLogin() }
        (requireView().findViewById(R.id.rl) as RelativeLayout).setOnClickListener { closeKeyboard() }
    }
    private fun continueLogin(){
        // Text shorter than two characters counts as empty: for example "" or "9" shows
        // login_mobile_empty and stops. Longer text goes on to the format check in
        // BiyabUtils.validPhoneNumber.
        if ((requireView().findViewById(R.id.edtPhone) as AppCompatEditText).length() < 2) {
            (requireView().findViewById(R.id.edtPhone) as AppCompatEditText).error =
                resources.getString(R.string.login_mobile_empty)
            return
        }
        if (!BiyabUtils.validPhoneNumber((requireView().findViewById(R.id.edtPhone) as AppCompatEditText).text.toString())) {
            (requireView().findViewById(R.id.edtPhone) as AppCompatEditText).error =
                resources.getString(R.string.login_mobile_number)
            return
        }
        sendRequest()
    }

    private fun sendRequest() {
        // The number is read from the field when the request is sent and kept for the reply, which
        // may arrive after the view has gone.
        val phone = (requireView().findViewById(R.id.edtPhone) as AppCompatEditText).text.toString()
        ServiceHelper.getValidationCode(phone,
            object : CustomObserver<ServiceHelper.GetStringResult>() {
                override fun onError(e: Throwable) {
                    super.onError(e)
                    if (e is HttpException) {
                        if (e.code() == 404 || e.code() == 400 || e.code() == 204) {} else if (e.code() == 500) {}
                    }
                }

                override fun onNext(response: ServiceHelper.GetStringResult) {
                    super.onNext(response)
                    // ValidationCodeFragment later reads this saved number to resend the code and
                    // to register the user.
                    BiyabSharedPreferencesHelper(Beeyab.context).setPhone(phone)
                    // Any observer on "stepViewPager" is notified. ValidationCodeFragment reacts
                    // to 1 by restarting its countdown.
                    IntObserver.getInstance("stepViewPager").informObservers(1)
                }
            }.enableLoadingDialog(context))


    }

    override fun onDataChanged(intData: Int) {

    }


}
