/*
 * Offers confirm and cancel buttons during place registration. Confirm sends the saved access
 * token and DataHolder.pelakNewPlace to ServiceHelper.getResultOwnerPlace. On state "ok" it opens
 * ShowPlaceActivity for DataHolder.placeModel, and 2000 ms later it sends -1 on the
 * "StepperRegister" channel and 4 on "pageDrawer". Cancel does the same opening and sending after
 * a 2000 ms delay, without any request. The fragment is subscribed to both channels from
 * onViewCreated to onDestroy but ignores the values it receives.
 */
package ir.nordetor.biyab.Fragment.RegisterPlace

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast

import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment

import ir.nordetor.biyab.Activity.ShowPlaceActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.DataHolder

class Step1Fragment : ViewContainerFragment(),IntObserver.IntDataObserver {

    private var contentView : View? = null


    /**
     * ViewContainerFragment reads this to inflate the step's layout.
     */
    override val viewRes: Int get() {
        return R.layout.fragment_register_place_step1
    }

    /**
     * The subscriptions made in onViewCreated are removed only here. So the fragment stays
     * registered on both channels until it is destroyed, even after its view is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        IntObserver.getInstance("StepperRegister").removeObserver(this)
        IntObserver.getInstance("pageDrawer").removeObserver(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        IntObserver.getInstance("StepperRegister").addObserver(this)
        IntObserver.getInstance("pageDrawer").addObserver(this)
        initilize()
        onClick()
    }

    private fun onClick() {
        requireView().findViewById<Button>(R.id.fabOk).setOnClickListener {
            sendRequest()
        }
        requireView().findViewById<Button>(R.id.fabCancel).setOnClickListener {

            // Nothing is sent to the server on cancel. After 2000 ms on Beeyab.handler, the
            // activity opens first, and then both channels are informed.
            Beeyab.handler.postDelayed({
                startActivity()

                IntObserver.getInstance("StepperRegister").informObservers(-1)
                IntObserver.getInstance("pageDrawer").informObservers(4)
            }, 2000)
    }

    }

    private fun sendRequest(){
        // access_token is read through ?., so without a saved user model the request carries null.
        ServiceHelper.getResultOwnerPlace(BiyabSharedPreferencesHelper(Beeyab.context).userModel?.access_token,DataHolder.pelakNewPlace,object : CustomObserver<ServiceHelper.GetStringResult>(){
            override fun onError(e: Throwable) {
                super.onError(e)
                Toast.makeText(Beeyab.context,Beeyab.context.resources.getString(R.string.error_failed),Toast.LENGTH_SHORT).show()
            }

            override fun onNext(response: ServiceHelper.GetStringResult) {
                super.onNext(response)
                // Only the exact state "ok" counts as success. Any other state shows the server's
                // description as a toast instead.
                if(response.state == "ok"){
                    // On success the activity opens at once and only the channel values wait 2000
                    // ms. On cancel, both wait.
                    startActivity()
                    Toast.makeText(Beeyab.context,Beeyab.currentActivity.resources.getString(R.string.successfull_register_place),Toast.LENGTH_SHORT).show()

                    Beeyab.handler.postDelayed({
                        IntObserver.getInstance("StepperRegister").informObservers(-1)
                        IntObserver.getInstance("pageDrawer").informObservers(4)
                    }, 2000)
                }else{
                    Toast.makeText(Beeyab.context,response.description,Toast.LENGTH_SHORT).show()
                }
            }
        }.enableLoadingDialog(context))
    }

    /**
     * Takes its extras from DataHolder.placeModel, not from pelakNewPlace. It starts the activity
     * from Beeyab.currentActivity with a slide-left transition.
     */
    fun startActivity(){
        var intent = Intent(Beeyab.currentActivity, ShowPlaceActivity::class.java)
        intent.putExtra("pelak", DataHolder.placeModel.pelak)
        intent.putExtra("name", DataHolder.placeModel.name)
        intent.putExtra("category1", DataHolder.placeModel.level1_name)
        intent.putExtra("category2", DataHolder.placeModel.level2_name)
        intent.putExtra("address", DataHolder.placeModel.address)
        Beeyab.currentActivity.startActivity(intent)
        Beeyab.currentActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    private fun initilize() {
    }

    /**
     * Values from both "StepperRegister" and "pageDrawer" arrive here and are ignored.
     */
    override fun onDataChanged(intData: Int) {

    }


}
