/*
 * Shows a cancelable dialog where the saved user types a report about the program and sends it
 * through ProgramRequest. The header is filled from Date.getCurrentShamsidate() and the user model
 * stored by BiyabSharedPreferencesHelper, with the avatar added when it has a URL. Sending
 * registers this dialog as an observer of a ProgramRequest that is created once and then reused.
 * The reply comes back in getResponseReportProgram, which shows its description, unregisters the
 * dialog and closes it; the other two response callbacks do nothing.
 */
package ir.nordetor.biyab.Dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import de.hdodenhof.circleimageview.CircleImageView
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Date.Date
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.UiWebServiceHelper.ProgramRequest

class DialogSendReportProgram : ProgramRequest.ProgramResponse {

    var dialog: Dialog? = null
    private var programRquest: ProgramRequest? = null

    fun showDialog() {
        dialog = Dialog(Beeyab.currentActivity, R.style.FadeInAnimateDialog)
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.attributes.windowAnimations = R.style.FadeInDialogAnimation
        dialog!!.setContentView(R.layout.dialog_send_report_program)
        dialog!!.setCancelable(true)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp: WindowManager.LayoutParams = dialog!!.window!!.attributes
        dialog!!.window!!.attributes = lp

        dialog!!.findViewById<AppCompatTextView>(R.id.txtDate).text = Date.getCurrentShamsidate()
        // Throws if no user model is saved; name "A" and family "B" are shown as "A B".
        dialog!!.findViewById<AppCompatTextView>(R.id.txtUserName).text =
            StringBuilder().append(BiyabSharedPreferencesHelper(dialog!!.context).userModel!!.name).append(" ")
                .append(BiyabSharedPreferencesHelper(dialog!!.context).userModel!!.family)
                .toString()
        // The avatar image is loaded only for a non-empty URL; otherwise the layout's own image
        // stays. A missing user model or avatar throws here.
        if (BiyabSharedPreferencesHelper(context = Beeyab.context).userModel?.avatar!!.url != "") {
            BiyabUtils.loadCircleImage(
                dialog!!.findViewById<CircleImageView>(R.id.imgUser),
                BiyabSharedPreferencesHelper(context = Beeyab.context).userModel!!.avatar!!.url,
                R.drawable.user
            )
        }

        // Tapping the root layout hides the soft keyboard, using the report field's window token
        // and no flags.
        dialog!!.findViewById<RelativeLayout>(R.id.rl).setOnClickListener {
            val inputMethodManager: InputMethodManager =
                Beeyab.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(
                dialog!!.findViewById<AppCompatEditText>(R.id.edtReport).windowToken,
                0
            )
        }

        dialog!!.findViewById<Button>(R.id.btnSend).setOnClickListener {
            // Only exactly empty text is rejected with an error on the field; text made only of
            // spaces is still sent.
            if (dialog!!.findViewById<AppCompatEditText>(R.id.edtReport).text.toString() == "") {
                dialog!!.findViewById<AppCompatEditText>(R.id.edtReport).error =
                    dialog!!.context.resources.getString(R.string.error_not_input_report)
            } else {
                sendRequest(dialog!!.findViewById<AppCompatEditText>(R.id.edtReport).text.toString())
            }
        }
        dialog!!.show()
    }

    /**
     * The request object lives as long as this dialog instance, so a second send reuses it rather
     * than making a new one.
     */
    private fun sendRequest(report: String) {
        if (programRquest == null) {
            programRquest = ProgramRequest()
        }
        programRquest!!.addObserver(this)
        programRquest?.sendRequestReportProgram(report)
    }

    /**
     * Removing the observer before dismissing keeps later responses from the shared request from
     * reaching this closed dialog.
     */
    override fun getResponseReportProgram(response: ServiceHelper.GetReportProgramResult) {
        Toast.makeText(dialog!!.context, response.description, Toast.LENGTH_SHORT).show()
        programRquest!!.removeObserver(this)
        dialog!!.dismiss()
    }

    /**
     * Required by ProgramRequest.ProgramResponse; this dialog only handles the report reply, so
     * this callback and the next do nothing.
     */
    override fun getResponseListChangedProgram(response: ServiceHelper.GetVersionCodeProgramResult) {

    }

    override fun getResponseUpdateProgram(response: ServiceHelper.GetProgramResult) {

    }
}
