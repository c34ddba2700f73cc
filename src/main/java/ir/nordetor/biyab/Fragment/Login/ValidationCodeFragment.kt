/*
 * Second login step: takes the code sent by SMS, shows a countdown, offers a resend once the
 * countdown runs out, and registers the user with the stored phone and the code. The code can be
 * typed in, or filled in from an incoming SMS once RECEIVE_SMS is granted; both paths end in
 * sendValidationCode. The field checkFinishTimer records the countdown phase and decides whether
 * the button resends the code or submits it. Outcomes are published on "stepViewPager": 3 for an
 * existing user, 2 after a new user's password change. A value of -10 resets the timer. The key
 * and click listeners are attached only in onPageShow.
 */
package ir.nordetor.biyab.Fragment.Login

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

import com.talrafen.commontools.BroadCastReceiver.SmsReceiver
import com.talrafen.commontools.Utils.Permision.PermisionUtils
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper

class ValidationCodeFragment : ViewContainerFragment(), IntObserver.IntDataObserver {
    /**
     * Holds the running timer; each startCounter call replaces it.
     */
    private var counter: CountDownTimer? = null
    /**
     * Holds the countdown phase: 0 for the first round, 1 for the second round, -1 once both
     * rounds have ended.
     */
    private var checkFinishTimer = 0
    private var contentView: View? = null
    override val viewRes: Int get() {
        return R.layout.fragment_login_validation_code
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The countdown starts when the view is created, even before onPageShow wires up the
        // button.
        startCounter()
        IntObserver.getInstance("stepViewPager").addObserver(this)
        // Both channels deliver to the same onDataChanged, which does not tell them apart and acts
        // only on the values 1 and -10.
        IntObserver.getInstance("stopCounter").addObserver(this)
        setupSMSReceiver()
    }

    private fun setupSMSReceiver() {
        PermisionUtils(Beeyab.currentActivity).requestPermisions(
            arrayOf<String>(
                Manifest.permission.RECEIVE_SMS
            ),
            object : PermisionUtils.PermisionGrantListener {
                override fun onPermisionGranted() {


                    // The listener stays bound until onDestroyView passes null to bindListener.
                    SmsReceiver.bindListener(object : SmsReceiver.SmsListener {
                        override fun messageReceived(messageSource: String, messageText: String) {
                            try {
                                // The digits of the incoming SMS are taken as the validation code,
                                // leading zeros kept; toLong() only refuses a text without digits
                                (requireView().findViewById(R.id.edtValidationCode) as AppCompatEditText).setText(messageText.replace("[^0-9]".toRegex(), "").also { it.toLong() })
                                // The extracted code is submitted straight away, with no tap
                                // needed.
                                sendValidationCode()
                            } catch (e: NumberFormatException) {
                                // A message with no digits is dropped, leaving the field as it
                                // was.
                                e.printStackTrace()
                            }
                        }
                    })
                }

                // If the permission is denied, the code can only be typed in by hand.
                override fun onPermisionDenied() {}
            })

    }

    override fun onDestroy() {
        super.onDestroy()
        IntObserver.getInstance("stepViewPager").removeObserver(this)
        IntObserver.getInstance("stopCounter").removeObserver(this)
    }

    private fun initilize() {

        (requireView().findViewById(R.id.edtValidationCode) as AppCompatEditText).setOnKeyListener(object : View.OnKeyListener {
            // Enter on key-down follows the same path as the button, through checkSendCode, so it
            // also resends once the countdown has expired.
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        checkSendCode()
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
                (requireView().findViewById(R.id.edtValidationCode) as AppCompatEditText)
                    .getWindowToken(), 0)
    }

    /**
     * The timer is stopped and the SMS listener unbound with the view, because they call
     * requireView().
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (counter != null) {
            counter!!.cancel()
        }
        SmsReceiver.bindListener(null)
    }

    private fun cancleCounter() {
        // counter is set here, because startCounter runs in onViewCreated before the fragment
        // subscribes to "stopCounter".
        counter!!.cancel()
    }

    // The countdown runs in two 59-second rounds; after the second one the button offers a resend
    private fun startCounter() {
        // Cancelling first keeps a single timer ticking when the counter is restarted by
        // onDataChanged(1), by a resend, or by onFinish.
        counter?.cancel()
        counter = object : CountDownTimer(59000, 1000) {
            override fun onTick(l: Long) {
                // The remaining milliseconds are cut down to whole seconds: 58,999 ms gives 58.
                // Values under 10 are zero-padded, so 7 shows as "07".
                val second = l / 1000
                if (second < 10) {
                    (requireView().findViewById(R.id.txtSecond) as AppCompatTextView).text =
                        "0" + second.toString()
                } else {
                    (requireView().findViewById(R.id.txtSecond) as AppCompatTextView).text =
                        second.toString()
                }
            }

            override fun onFinish() {
                // The first finish (phase 0) switches to phase 1 and sets the minute to "00" for a
                // second round. With "01" shown in the first round, the display counts down from
                // 01:58 to 00:00. The second finish sets phase -1 and relabels the button as a
                // resend.
                if (checkFinishTimer == 1) {
                    (requireView().findViewById(R.id.txtSecond) as AppCompatTextView).text = "00"
                    (requireView().findViewById(R.id.txtMinute) as AppCompatTextView).text = "00"
                    (requireView().findViewById(R.id.btnSend) as Button).text =
                        context!!.resources.getString(R.string.reply_validation_code)
                    checkFinishTimer = -1
                } else {
                    checkFinishTimer = 1
                    (requireView().findViewById(R.id.txtMinute) as AppCompatTextView).text = "00"
                    startCounter()
                }
            }
        }.start()
    }

    private fun onClick() {
        (requireView().findViewById(R.id.btnSend) as Button).setOnClickListener { checkSendCode() }
        (requireView().findViewById(R.id.rl) as RelativeLayout).setOnClickListener { closeKeyboard() }
    }

    private fun checkSendCode() {
        // Once the phase is -1, the button resends the code whatever the field holds.
        if (checkFinishTimer == -1) {
            replySendCode()
            return
        }
        if ((requireView().findViewById(R.id.edtValidationCode) as AppCompatEditText).length() == 0) {
            (requireView().findViewById(R.id.edtValidationCode) as AppCompatEditText).error =
                context!!.resources.getString(R.string.login_code_validation)
            return
        }
        sendValidationCode()
    }

    private fun replySendCode() {
        // Uses the number that LoginFragment saved after its own request succeeded.
        ServiceHelper.getValidationCode(BiyabSharedPreferencesHelper(context).phone, object : CustomObserver<ServiceHelper.GetStringResult>() {
            override fun onError(e: Throwable) {
                super.onError(e)
                Toast.makeText(
                    context,
                    context!!.resources.getString(R.string.error_login_phone),
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onNext(response: ServiceHelper.GetStringResult) {
                super.onNext(response)
                Toast.makeText(
                    context,
                    context!!.resources.getString(R.string.send_validation_code),
                    Toast.LENGTH_SHORT
                ).show()
                (requireView().findViewById(R.id.txtMinute) as AppCompatTextView).text = "01"
                // A successful resend restores the state of a fresh start: the minute shows "01",
                // the phase is 0, the button label returns to send, and two new rounds begin.
                checkFinishTimer = 0
                (requireView().findViewById(R.id.btnSend) as Button).text =
                    context!!.resources.getString(R.string.send)
                startCounter()
            }
        }.enableLoadingDialog(context))
    }

    fun sendValidationCode() {
        // Sends the stored phone and the raw field text; the text is not checked for format here.
        ServiceHelper.getResultRegisterUser(BiyabSharedPreferencesHelper(context).phone, (requireView().findViewById(R.id.edtValidationCode) as AppCompatEditText).text.toString(), object : CustomObserver<ServiceHelper.RegisterUser>() {
            override fun onError(e: Throwable) {
                super.onError(e)
                Toast.makeText(
                    context,
                    context!!.resources.getString(R.string.error_validation_code),
                    Toast.LENGTH_LONG
                ).show()
            }

            override fun onNext(response: ServiceHelper.RegisterUser) {
                super.onNext(response)
                // Only a state of "ok" counts as success; any other state shows the server's
                // description in a toast.
                if (response.state == "ok") {
                    BiyabSharedPreferencesHelper(context).setUser(response.data)
                    // The user is saved before is_new is read back from preferences. A new user
                    // ("1") goes through changePassword before the step advances; anyone else gets
                    // 3.
                    if (BiyabSharedPreferencesHelper(context).userModel?.is_new == "1") {
                        changePassword()
                    } else {
                        IntObserver.getInstance("stepViewPager").informObservers(3)
                    }
                } else {
                    Toast.makeText(
                        context,
                        response.description,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }.enableLoadingDialog(context))
    }

    private fun changePassword() {
        // The request uses the user_code and access_token of the user just saved.
        ServiceHelper.getResultChangePassword(
            "DEFAULT_PASSWORD_PLACEHOLDER",
            BiyabSharedPreferencesHelper(context).userModel?.user_code,
            BiyabSharedPreferencesHelper(context).userModel?.access_token,
            object : CustomObserver<ServiceHelper.ChangePassword>() {
                override fun onError(e: Throwable) {
                    super.onError(e)
                }

                override fun onNext(response: ServiceHelper.ChangePassword) {
                    super.onNext(response)
                    val user = BiyabSharedPreferencesHelper(context).userModel
                    // The access_token returned by the server replaces the stored one, and the
                    // user is saved again before 2 is published.
                    user!!.access_token = response.data.access_token
                    BiyabSharedPreferencesHelper(context).setUser(user)
                    BiyabSharedPreferencesHelper(context).setIsLoggin("-1")
                    IntObserver.getInstance("stepViewPager").informObservers(2)

                }
            }.enableLoadingDialog(context)
        )
    }

    override fun onDataChanged(intData: Int) {
        // A value of 1 restarts the two-round countdown from the first round. Because the phase is
        // not reset here, a restart during the second round still ends after one more round.
        if (intData == 1) {
            startCounter()
        }
        // A value of -10 shows 01:00, resets the phase to 0, restores the send label, and stops
        // the timer without restarting it.
        if (intData == -10) {
            (requireView().findViewById(R.id.txtSecond) as AppCompatTextView).text = "00"
            (requireView().findViewById(R.id.txtMinute) as AppCompatTextView).text = "01"
            checkFinishTimer = 0
            (requireView().findViewById(R.id.btnSend) as Button).text =
                context!!.resources.getString(R.string.send)
            cancleCounter()
        }
    }


    override fun onPageShow() {

        // The listeners are attached on every page show. Each call replaces the listeners from the
        // one before, so repeated shows do not stack them.
        initilize()
        onClick()
    }
}
