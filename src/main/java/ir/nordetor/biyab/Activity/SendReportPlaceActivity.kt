/*
 * Shows a screen where the user picks a report reason from a server-supplied list and sends a text
 * report about the place named by the "pelak" intent extra. onCreate shows a loading dialog, then
 * initialize fills the header and asks RequestDataCombobox for the "collection_suggest" list.
 * getResponseCombobox closes that dialog, stores the list in DataHolder and adds one radio button
 * per entry. Checking a button sets idReport. The send button calls sendRequest only once idReport
 * is set, and a successful reply closes the screen.
 */
package ir.nordetor.biyab.Activity

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import ir.nordetor.biyab.R
import ir.nordetor.biyab.Date.Date
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Model.DataComboboxModel
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.RequestDataCombobox

import kotlinx.android.synthetic.main.fragment_send_report.*

class SendReportPlaceActivity : BeeyabBaseActivity(), RequestDataCombobox.GetDataCombobox {

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_send_report)
        // The dialog stays open until getResponseCombobox dismisses it, so the screen is blocked
        // until the reason list arrives.
        loadingDialog = BiyabUtils.showWaitingDialog(this)
        loadingDialog!!.show()
        initialize()
        setOnClick()
        createRadioButton()
    }

    private var loadingDialog: Dialog? = null

    private fun initialize() {
        txtTitle.text = resources.getString(R.string.send_report)
        txtDate.text = Date.getCurrentShamsidate()

        // Joining with an empty separator gives "" only when name and family are both empty
        // strings, and only then is the guest label shown.
        if (BiyabSharedPreferencesHelper(this).userModel!!.name + "" + BiyabSharedPreferencesHelper(this).userModel!!.family == "") {
            txtUserName.text = resources.getString(R.string.gusted_user)
        } else {
            txtUserName.text = BiyabSharedPreferencesHelper(this).userModel!!.name + " " + BiyabSharedPreferencesHelper(this).userModel!!.family
        }

        BiyabUtils.loadCircleImage(imgUser, BiyabSharedPreferencesHelper(this).userModel!!.avatar!!.url, R.drawable.user)
        // Reuses an existing request object, so a repeated call does not create a second one.
        if (requestCombobox == null) {
            requestCombobox = RequestDataCombobox()
        }
        // The observer must be registered before the request is sent so the reply reaches
        // getResponseCombobox.
        requestCombobox?.addObserver(this)
        requestCombobox?.sendRequest("collection_suggest")
    }

    private fun setOnClick() {
        rlBack.setOnClickListener {
            finish()
        }

        rl.setOnClickListener {
            closeKeyboard()
        }

        btnSend.setOnClickListener {
            // idReport stays empty until a radio button is checked, so nothing is sent without a
            // chosen reason.
            if (idReport == "") {
                Toast.makeText(this, resources.getString(R.string.error_not_select), Toast.LENGTH_SHORT).show()
            } else {
                sendRequest()
            }
        }
    }

    private var requestCombobox: RequestDataCombobox? = null

    // Holds the created buttons by their position in the response list.
    private val rb = arrayOfNulls<RadioButton>(100)
    private fun createRadioButton() {
        radioGroup1.orientation = RadioGroup.VERTICAL
    }

    override fun getResponseCombobox(response: List<DataComboboxModel>) {
        loadingDialog!!.dismiss()
        // Clearing before adding makes the stored list match this response exactly, so list index
        // i belongs to radio button i.
        DataHolder.listComboboxSocialNetwork.clear()
        DataHolder.listComboboxSocialNetwork.addAll(response)
        for (i in response.indices) {
            rb[i] = RadioButton(this)
            radioGroup1.addView(rb[i])
            rb[i]!!.text = DataHolder.listComboboxSocialNetwork[i].name
        }
        radioGroup1.setOnCheckedChangeListener { group, checkedId ->
            closeKeyboard()
            // findViewById<RadioButton> assumes radioGroup1 holds only RadioButtons.
            val radioButton = group.findViewById<RadioButton>(checkedId)
            // The listener also fires for the button being unchecked, so only the newly checked
            // one sets idReport.
            if (radioButton.isChecked) {
                // the button's position in the group is its list position
                idReport = DataHolder.listComboboxSocialNetwork[group.indexOfChild(radioButton)].id
            }
        }
    }


    // Holds the id of the chosen reason, and sendRequest sends it with the report text.
    private var idReport = ""
    private fun sendRequest() {
        ServiceHelper.sendReportPlace(
                BiyabSharedPreferencesHelper(this).userModel?.access_token,
                intent.getStringExtra("pelak"),
                idReport,
                edtReport.text.toString(),
                BiyabSharedPreferencesHelper(this).userModel?.user_code,
                object : CustomObserver<ServiceHelper.GetStringResult>() {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        Toast.makeText(baseContext, resources.getString(R.string.error_failed), Toast.LENGTH_SHORT).show()
                    }

                    override fun onNext(response: ServiceHelper.GetStringResult) {
                        super.onNext(response)
                        // On "ok" the field is cleared and the screen closes. Otherwise the
                        // server's description is shown and the screen stays open for another try.
                        if (response.state == "ok") {
                            Toast.makeText(baseContext, response.description, Toast.LENGTH_SHORT).show()
                            edtReport.setText("")
                            finish()
                        } else {
                            Toast.makeText(baseContext, response.description, Toast.LENGTH_SHORT).show()
                        }
                    }
                }.enableLoadingDialog(baseContext)
        )
    }

    // Uses edtReport's window token to hide the keyboard. It is called on taps on rl and on every
    // radio selection.
    private fun closeKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(edtReport.windowToken ,0)
    }

}
