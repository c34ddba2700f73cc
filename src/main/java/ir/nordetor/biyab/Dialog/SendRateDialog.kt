/*
 * Shows a dialog in which the user picks one to five stars and sends that rating to the server for
 * the given pelak. showDialog builds the dialog, fills in the date, avatar and name, and wires the
 * clicks. It also calls addObserver so that a RequestUser exists before the send button can use
 * it. Star taps update the shared rate field and the star images; btnSend passes pelak and rate to
 * RequestUser. The reply comes back through getResponse, which shows a toast and closes the
 * dialog. showDialog must run first, because every other method reaches the dialog through !!.
 */
package ir.nordetor.biyab.Dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import de.hdodenhof.circleimageview.CircleImageView

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Date.Date
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.UiWebServiceHelper.RequestUser

/**
 * Receives server replies as a RequestUser.UpdateLocation listener and registers on the
 * "updateRate" IntObserver channel, where it also broadcasts the chosen rating after a successful
 * send.
 */
class SendRateDialog : RequestUser.UpdateLocation, IntObserver.IntDataObserver{

    /**
     * Stays null until showDialog runs; setRate and getResponse dereference it with !!, so calling
     * them earlier throws a NullPointerException.
     */
    var dialog: Dialog? = null
    /**
     * Created lazily in addObserver and reused if showDialog is called again on the same instance.
     */
    private var requestUser: RequestUser? =null
    /**
     * Starts at 0 and changes only when a star is tapped, so pressing send without tapping a star
     * sends "0".
     */
    private var rate:Int = 0

    fun showDialog(pelak: String){
        dialog = Dialog(Beeyab.currentActivity as Context, R.style.FadeInAnimateDialog)
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.attributes.windowAnimations = R.style.FadeInDialogAnimation
        dialog!!.setContentView(R.layout.dialog_send_rate)
        dialog!!.setCancelable(true)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val wmlp = dialog!!.window!!.attributes
        dialog!!.window!!.attributes = wmlp

        // Fills the date label with the current Shamsi date each time the dialog is built.
        dialog!!.findViewById<AppCompatTextView>(R.id.txtDate).text = Date.getCurrentShamsidate()

        val user = BiyabSharedPreferencesHelper(Beeyab.context!!).userModel
        // The !! on avatar throws if the stored user model or its avatar is null; the image is
        // loaded only when the url is non-empty, otherwise the layout's own image stays.
        if (user?.avatar!!.url != ""){
            BiyabUtils.loadCircleImage(dialog!!.findViewById<CircleImageView>(R.id.imgUser),
                BiyabSharedPreferencesHelper(Beeyab.context!!).userModel!!.avatar!!.url, R.drawable.user)

        }

        // Shows the name and family from the stored user model, joined by a single space, for
        // example "A B".
        dialog!!.findViewById<AppCompatTextView>(R.id.txtUserName).text = "${BiyabSharedPreferencesHelper(dialog!!.context).userModel!!.name} ${BiyabSharedPreferencesHelper(dialog!!.context).userModel!!.family}"

        // Tapping rlDialog closes the dialog; layDialog below stops taps on the content from
        // reaching it.
        dialog!!.findViewById<RelativeLayout>(R.id.rlDialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog!!.dismiss()
            }
        })
        // Swallows clicks on the content so they don't dismiss the dialog via rlDialog
        dialog!!.findViewById<LinearLayout>(R.id.layDialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        })
        // Must run before the send button is used, because requestUser is only created here and a
        // null requestUser makes the send click do nothing.
        addObserver()
        // Paints all five stars gray, so the dialog opens with no stars selected.
        setRate(0)
        // Each star first repaints the row and then stores its number; tapping star3 turns stars 1
        // to 3 orange and sets rate to 3.
        dialog!!.findViewById<AppCompatImageView>(R.id.star1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setRate(1)
                rate = 1
            }
        })
        dialog!!.findViewById<AppCompatImageView>(R.id.star2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setRate(2)
                rate = 2
            }
        })
        dialog!!.findViewById<AppCompatImageView>(R.id.star3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setRate(3)
                rate = 3
            }
        })
        dialog!!.findViewById<AppCompatImageView>(R.id.star4).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setRate(4)
                rate = 4
            }
        })
        dialog!!.findViewById<AppCompatImageView>(R.id.star5).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setRate(5)
                rate = 5
            }
        })
        dialog!!.findViewById<Button>(R.id.btnSend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Sends the rating as text, for example "4"; the server's answer arrives later in
                // getResponse.
                requestUser?.sendRequestSendRate(pelak, rate.toString())
            }
        })
        dialog!!.show()
    }


    /**
     * Registers this instance both on the "updateRate" channel and as a listener on requestUser,
     * which is created only when none exists yet.
     */
    private fun addObserver(){
        IntObserver.getInstance("updateRate").addObserver(this)
        if (requestUser == null)
            requestUser = RequestUser()
        requestUser?.addObserver(this)
    }

    /**
     * Paints the first item stars orange and the rest gray, for example 2 gives two orange and
     * three gray; values outside 0 to 5 match no branch and leave the stars unchanged.
     */
    private fun setRate(item:Int){
        when(item){
            0->{
                // Branch 0 is used only to reset the row when the dialog opens; no star tap passes
                // 0.
                dialog!!.findViewById<AppCompatImageView>(R.id.star1).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
                dialog!!.findViewById<AppCompatImageView>(R.id.star2).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
                dialog!!.findViewById<AppCompatImageView>(R.id.star3).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
                dialog!!.findViewById<AppCompatImageView>(R.id.star4).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
                dialog!!.findViewById<AppCompatImageView>(R.id.star5).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
            }
            1->{
                dialog!!.findViewById<AppCompatImageView>(R.id.star1).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star2).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
                dialog!!.findViewById<AppCompatImageView>(R.id.star3).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
                dialog!!.findViewById<AppCompatImageView>(R.id.star4).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
                dialog!!.findViewById<AppCompatImageView>(R.id.star5).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
            }
            2->{
                dialog!!.findViewById<AppCompatImageView>(R.id.star1).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star2).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star3).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
                dialog!!.findViewById<AppCompatImageView>(R.id.star4).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
                dialog!!.findViewById<AppCompatImageView>(R.id.star5).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
            }
            3->{
                dialog!!.findViewById<AppCompatImageView>(R.id.star1).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star2).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star3).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star4).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
                dialog!!.findViewById<AppCompatImageView>(R.id.star5).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
            }
            4->{
                dialog!!.findViewById<AppCompatImageView>(R.id.star1).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star2).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star3).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star4).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star5).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_gray))
            }
            5->{
                dialog!!.findViewById<AppCompatImageView>(R.id.star1).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star2).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star3).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star4).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
                dialog!!.findViewById<AppCompatImageView>(R.id.star5).setBackgroundDrawable(dialog!!.context.resources.getDrawable(R.drawable.rating_bar_orange))
            }

        }
    }

    /**
     * Both branches show the server's description in a toast and close the dialog; only a state of
     * "ok" broadcasts the rating and unregisters.
     */
    override fun getResponse(getStringResult: ServiceHelper.GetStringResult) {
        if (getStringResult.state == "ok"){
            Toast.makeText(Beeyab.currentActivity as Context,getStringResult.description,Toast.LENGTH_SHORT).show()
            // Passes the stored rate, not a value from the response, to every observer of
            // "updateRate"; this happens before the dialog is dismissed.
            IntObserver.getInstance("updateRate").informObservers(rate)
            // Unregisters only on success; after a failed send this instance stays registered on
            // "updateRate".
            IntObserver.getInstance("updateRate").removeObserver(this)
            dialog!!.dismiss()
        }else
        {
            // On any state other than "ok" the dialog still closes, so the user must open it again
            // to retry.
            Toast.makeText(Beeyab.currentActivity as Context,getStringResult.description,Toast.LENGTH_SHORT).show()
            dialog!!.dismiss()
        }
    }

    /**
     * Left empty because this dialog only handles the rate reply; the method is still required by
     * RequestUser.UpdateLocation.
     */
    override fun getResponseUpdateImageProfile(register: ServiceHelper.RegisterUser) {
    }

    /**
     * Left empty, so the "updateRate" broadcasts this instance receives cause no change in the
     * dialog.
     */
    override fun onDataChanged(intdata: Int) {
    }
}
