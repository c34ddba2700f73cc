/*
 * Builds and shows a cancelable, untitled, fade-animated dialog whose text is the support string.
 * On Yes it sends -6 to the observers kept under the "showCaseView" key of IntObserver; on No it
 * only closes.
 */
package ir.nordetor.biyab.Dialog

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R

class ShowCaseViewDialog {

    var dialog : Dialog? = null

    fun showDialog() {
        // Needs a current activity: the !! throws when Beeyab.currentActivity is null.
        dialog = Dialog(Beeyab.currentActivity!!, R.style.FadeInAnimateDialog)
        // Window features must be requested before setContentView, or Android throws.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.attributes.windowAnimations = R.style.FadeInDialogAnimation
        dialog!!.setContentView(R.layout.dialog_update_program)
        dialog!!.setCancelable(true)

        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        val lp = dialog!!.window!!.attributes
        dialog!!.window!!.attributes = lp


        dialog!!.findViewById<AppCompatTextView>(R.id.txtTozihat).text = Beeyab.currentActivity!!.resources.getString(R.string.support)

        dialog!!.findViewById<Button>(R.id.btnNo).setOnClickListener {
            dialog!!.dismiss()
        }

        dialog!!.findViewById<Button>(R.id.btnYes).setOnClickListener {
            dialog!!.dismiss()
            // Dismisses first, then informs; No and the back key close the dialog without
            // informing anyone.
            IntObserver.getInstance("showCaseView").informObservers(-6)
        }

        dialog!!.show()

    }
}
