/*
 * Shows a form where the signed-in user picks one report option and writes a text, then sends both
 * along with the pelak value from the fragment arguments. When the view is created, a waiting
 * dialog opens and a combobox request goes out. Its reply, delivered to getResponseCombobox,
 * closes the dialog, copies the options into the shared DataHolder list and builds one radio
 * button per option. Checking a button stores that option's id in idReport, and the send button
 * calls sendRequest only once idReport is set. A reply with state ok clears the text and pops the
 * fragment; errors are shown as toasts.
 */
package ir.nordetor.biyab.Fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Date.Date
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Model.DataComboboxModel
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.RequestDataCombobox

import kotlinx.android.synthetic.main.fragment_send_report.*

import retrofit2.HttpException

class SendReportPlaceFragment : Fragment(), RequestDataCombobox.GetDataCombobox {
    private var requestCombobox: RequestDataCombobox? = null

    private lateinit var contentView: View

    /**
     * Starts with five empty slots, but it is replaced by an array of the response's size before
     * any button is made.
     */
    private var rb = arrayOfNulls<RadioButton>(5)

    private var loadingDialog: Dialog? = null

    /**
     * Stays empty until a radio button is checked; the send button treats empty as no selection.
     */
    private var idReport = ""

    /**
     * Holds the fragment arguments, which are read at send time for the pelak value.
     */
    private var bundle = Bundle()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        contentView = inflater.inflate(R.layout.fragment_send_report, container, false)

        // Throws if the fragment was added without arguments, so callers must always set them.
        bundle = arguments!!

        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shown here and dismissed only in getResponseCombobox, so it stays up until the option
        // list arrives.
        loadingDialog = BiyabUtils.showWaitingDialog(Beeyab.context)

        loadingDialog!!.show()

        initialize()
        setOnClick()
        createRadioButton()
    }

    private fun initialize() {
        txtTitle.text = context!!.resources.getString(R.string.send_report)

        txtDate.text = Date.getCurrentShamsidate()

        // Joining with an empty separator makes this true only when both name and family are
        // empty, and then the guest label is shown. A stored user model is required here, because
        // the non-null assertions throw without one.
        if (BiyabSharedPreferencesHelper(context)
                .userModel!!.name + "" + BiyabSharedPreferencesHelper(context)
                .userModel!!.family == ""
        ) {
            txtUserName.text = context!!.resources.getString(R.string.gusted_user)
        } else {
            txtUserName.text = BiyabSharedPreferencesHelper(context)
                .userModel!!.name + " " + BiyabSharedPreferencesHelper(context)
                .userModel!!.family
        }

        // The stored avatar must also be non-null, since its url is read through an assertion.
        BiyabUtils.loadCircleImage(
            imgUser,
            BiyabSharedPreferencesHelper(context)
                .userModel!!.avatar!!.url, R.drawable.user
        )


        // The request object is made once per fragment instance and is kept if the view is
        // rebuilt.
        if (requestCombobox == null) {
            requestCombobox = RequestDataCombobox()
        }

        // Registering before sending means this fragment is already observing when the reply
        // comes.
        requestCombobox?.addObserver(this)

        requestCombobox?.sendRequest("collection_suggest")
    }

    private fun setOnClick() {
        rlBack.setOnClickListener {
            Beeyab.fragmentManagerV4.popBackStack()
        }

        rl.setOnClickListener {
            closeKeyboard()
        }

        btnSend.setOnClickListener {

            // Blocks sending until an option is chosen and shows an error toast instead.
            if (idReport == "") {
                Toast.makeText(
                    Beeyab.currentActivity, Beeyab.context!!
                        .resources
                        .getString(R.string.error_not_select), Toast.LENGTH_SHORT
                ).show()
            } else {
                sendRequest()
            }
        }
    }

    /**
     * Only sets vertical stacking; the buttons themselves are added when the response arrives.
     */
    private fun createRadioButton() {

        radioGroup1.orientation = RadioGroup.VERTICAL

    }

    /**
     * rb is indexed by response position and is sized to the response, so any number of entries
     * gets a button.
     */
    override fun getResponseCombobox(response: MutableList<DataComboboxModel>) {
        loadingDialog!!.dismiss()
        rb = arrayOfNulls(response.size)

        // The shared list is replaced, not appended to, so its positions match the buttons built
        // below. The check listener reads this list later, so it depends on the list still holding
        // this response.
        DataHolder.listComboboxSocialNetwork.clear()
        DataHolder.listComboboxSocialNetwork.addAll(response)

        for (i in 0 until response.size) {
            // Buttons are added in response order, so when the group starts empty, three options
            // become children 0, 1 and 2.
            rb[i] = RadioButton(context)
            radioGroup1.addView(rb[i])

            rb[i]!!.text = DataHolder.listComboboxSocialNetwork[i].name
        }

        radioGroup1.setOnCheckedChangeListener { group, checkedId ->
            closeKeyboard()

            val checkedRadioButton = group.findViewById<RadioButton>(checkedId)

            if (checkedRadioButton.isChecked) {
                // The chosen id is read from the list at the checked button's position in the
                // group, e.g. the third button gives list entry 2.
                idReport = DataHolder.listComboboxSocialNetwork[group.indexOfChild(checkedRadioButton)].id
            }
        }
    }

    private fun sendRequest() {

        // Sends the access token, the pelak argument, the chosen id, the typed text and the user
        // code. The token and user code become null when no user model is stored.
        ServiceHelper.sendReportPlace(
            BiyabSharedPreferencesHelper(Beeyab.context)
                .userModel?.access_token, bundle.getString("pelak"),
            idReport, edtReport.text
                .toString(), BiyabSharedPreferencesHelper(Beeyab.context).userModel
                ?.user_code,
            object :
                CustomObserver<ServiceHelper.GetStringResult>() {
                override fun onError(e: Throwable) {
                    super.onError(e)

                    // HTTP 404, 400 and 204 give a general error toast, and 401 gives an
                    // authorization toast. Other HTTP codes show nothing, and any non-HTTP failure
                    // also shows the authorization toast.
                    if (e is HttpException) {
                        if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                            Toast.makeText(
                                Beeyab.currentActivity, Beeyab.context!!
                                    .resources
                                    .getString(R.string.error_error), Toast.LENGTH_SHORT
                            ).show()
                        } else if (e.code() == 401) {
                            Toast.makeText(
                                Beeyab.currentActivity, Beeyab.context!!
                                    .resources
                                    .getString(R.string.error_unAutorization), Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Toast.makeText(
                            Beeyab.currentActivity, Beeyab.context!!
                                .resources
                                .getString(R.string.error_unAutorization), Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onNext(response: ServiceHelper.GetStringResult) {
                    super.onNext(response)

                    // Only state ok closes the form, by clearing the text and popping the
                    // fragment. Any other state keeps the form open and shows the server's
                    // description.
                    if (response.state == "ok") {
                        Toast.makeText(
                            Beeyab.currentActivity, response.description,
                            Toast.LENGTH_SHORT
                        ).show()
                        edtReport.setText("")

                        Beeyab.fragmentManagerV4.popBackStack()
                    } else {
                        Toast.makeText(
                            Beeyab.currentActivity, response.description,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }.enableLoadingDialog(Beeyab.context)
        )
    }

    /**
     * Hides the soft keyboard attached to edtReport's window; it is called on background taps and
     * on every option change.
     */
    private fun closeKeyboard() {
        val inputMethodManager = Beeyab.currentActivity
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputMethodManager
            .hideSoftInputFromWindow(edtReport.windowToken, 0)
    }

}
