/*
 * Shows a dialog for a failed GPS state that offers a retry. showDialog builds and shows a new
 * Dialog on Beeyab.currentActivity and keeps it in the dialog field. btnAgain runs the caller's
 * changeGps callback and then dismisses, while a tap on rl only dismisses. dismisDialog lets the
 * caller close the dialog from outside.
 */
package ir.nordetor.biyab.Dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.RelativeLayout

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.R

class FaileGPSDialog {
    var dialog: Dialog? = null

    fun showDialog(changeGps: () -> Unit) {
        dialog = Dialog(Beeyab.currentActivity, R.style.FadeInAnimateDialog)
        dialog?.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window!!.attributes.windowAnimations = R.style.FadeInDialogAnimation
        dialog?.setContentView(R.layout.dialog_gps_failed)
        dialog?.setCancelable(true)
        dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = dialog!!.window!!.attributes
        dialog?.window!!.attributes = lp

        dialog?.findViewById<RelativeLayout>(R.id.rl)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog?.dismiss()
            }
        })
        dialog?.findViewById<Button>(R.id.btnAgain)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The callback runs before dismiss, so it runs while the dialog is still showing.
                changeGps()
                dialog?.dismiss()
            }
        })

        dialog?.show()
    }

    /**
     * The safe call does nothing when showDialog has never run and dialog is still null.
     */
    fun dismisDialog(){dialog?.dismiss()}


}
