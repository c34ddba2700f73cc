/*
 * Shows a non-cancelable update dialog whose message and buttons depend on checkStatus, and
 * reports the user's choice on the IntObserver channel named "updateProgram". A status of "0"
 * leaves only the no button, "1" offers an optional update, and any other value gives a forced
 * update whose no button reads exit. Yes informs the channel with 0; no informs it with 1 for
 * statuses "0" and "1", and otherwise finishes Beeyab.currentActivity instead.
 */
package ir.nordetor.biyab.Dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R

class CheckNewVersionProgramDialog : IntObserver.IntDataObserver {

    var dialog: Dialog? = null
    /**
     * Empty body, so any value delivered to this dialog from the "updateProgram" channel is
     * ignored.
     */
    override fun onDataChanged(intData: Int) {

    }


    /**
     * Needs Beeyab.currentActivity to be a live activity. msg stays visible only for status "0",
     * because the other two branches overwrite the same text view.
     */
    fun showDialog(checkStatus: String, msg: String, url: String) {
        dialog = Dialog(Beeyab.currentActivity, R.style.FadeInAnimateDialog)
        // The title feature must be requested before setContentView, since Android rejects feature
        // requests once content has been added.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.attributes.windowAnimations = R.style.FadeInDialogAnimation
        dialog!!.setContentView(R.layout.dialog_update_program)
        // Back presses and outside taps cannot close it, so the dialog ends only through one of
        // the two buttons below.
        dialog!!.setCancelable(false)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp: WindowManager.LayoutParams = dialog!!.window!!.attributes
        dialog!!.window!!.attributes = lp
        IntObserver.getInstance("updateProgram").addObserver(this)

        val txtTozihat = dialog!!.findViewById<AppCompatTextView>(R.id.txtTozihat)
        txtTozihat.text = msg

        // Matching is by exact string, so a status of "2", or an empty one, takes the
        // forced-update branch.
        if (checkStatus == "0") {
            //سیستم بدون مشکل بکار خود ادامه میدهد
            dialog!!.findViewById<Button>(R.id.btnYes).visibility = View.GONE

            dialog!!.findViewById<Button>(R.id.btnNo).text = dialog!!.context.resources.getString(R.string.txt_nothing_update)
        } else if (checkStatus == "1") {
            //برنامه بروزرسانی جدید دارد
            dialog!!.findViewById<AppCompatTextView>(R.id.txtTozihat).text = dialog!!.context.resources.getString(R.string.txt_tozihat_update)
            dialog!!.findViewById<Button>(R.id.btnYes).text = dialog!!.context.resources.getString(R.string.txt_yes_update)
            dialog!!.findViewById<Button>(R.id.btnNo).text = dialog!!.context.resources.getString(R.string.txt_no_update)
        } else {
            //برنامه باید بروزرسانی شود
            dialog!!.findViewById<AppCompatTextView>(R.id.txtTozihat).text = dialog!!.context.resources.getString(R.string.txt_tozihat_update)
            dialog!!.findViewById<Button>(R.id.btnYes).text = dialog!!.context.resources.getString(R.string.txt_yes_update)
            dialog!!.findViewById<Button>(R.id.btnNo).text = dialog!!.context.resources.getString(R.string.exit)
        }

        dialog!!.findViewById<Button>(R.id.btnYes).setOnClickListener {
            IntObserver.getInstance("updateProgram").informObservers(0)
            dialog!!.dismiss()
        }

        // Dismisses before acting, so the dialog is already gone when listeners get 1 or the
        // activity finishes.
        dialog!!.findViewById<Button>(R.id.btnNo).setOnClickListener {
            dialog!!.dismiss()
            if (checkStatus == "0" || checkStatus == "1") {
                IntObserver.getInstance("updateProgram").informObservers(1)

            } else {
                Beeyab.currentActivity.finish()
            }
        }
        dialog!!.show()
    }
}
