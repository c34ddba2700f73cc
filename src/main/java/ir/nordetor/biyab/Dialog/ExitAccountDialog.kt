/*
 * Asks the user to confirm leaving the account, reusing the dialog_update_program layout with its
 * txtTozihat text replaced by the txt_exit string. showDialog builds a new Dialog on
 * Beeyab.currentActivity and stores it in the dialog field. It then wires three click handlers and
 * shows the dialog: the rl layout and btnNo dismiss it, and btnYes calls logOut.
 */
package ir.nordetor.biyab.Dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.R

class ExitAccountDialog {
    var dialog: Dialog? = null

    fun showDialog() {
        dialog = Dialog(Beeyab.currentActivity, R.style.FadeInAnimateDialog)
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.attributes.windowAnimations = R.style.FadeInDialogAnimation
        dialog!!.setContentView(R.layout.dialog_update_program)
        dialog!!.setCancelable(true)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = dialog!!.window!!.attributes
        dialog!!.window!!.attributes = lp
        // This text is set after setContentView because findViewById only searches the content
        // view that call installs.
        dialog!!.findViewById<AppCompatTextView>(R.id.txtTozihat).text = dialog!!.context.resources.getString(R.string.txt_exit)
        dialog!!.findViewById<RelativeLayout>(R.id.rl).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog!!.dismiss()
            }
        })
        dialog!!.findViewById<Button>(R.id.btnYes).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A fresh BiyabSharedPreferencesHelper is built from the dialog's context on each
                // tap, and the dialog is not dismissed here.
                BiyabSharedPreferencesHelper(dialog!!.context).logOut()
            }
        })
        dialog!!.findViewById<Button>(R.id.btnNo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog!!.dismiss()
            }
        })
        dialog!!.show()
    }
}
