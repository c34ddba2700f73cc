/*
 * Gates app start: it stores a device identifier, checks with the server for a program update, and
 * then opens the onboarding, main or login screen. getIMEI always leads to initilize, either
 * directly or after the phone-state permission result. initilize registers on the "updateProgram"
 * IntObserver channel and a download-complete receiver, then asks ProgramRequest for version info.
 * The server answer either routes straight on or shows CheckNewVersionProgramDialog. After that,
 * values posted to "updateProgram" drive a retry (-1), an APK download (0) or routing (1).
 * onDestroy unregisters both observers.
 */
package ir.nordetor.biyab.Activity

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Dialog.CheckNewVersionProgramDialog
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.ProgramRequest


@Suppress("DEPRECATION")
class SplashActivity : BeeyabBaseActivity(), ProgramRequest.ProgramResponse, IntObserver.IntDataObserver {


    /**
     * Created on the first update check and reused on retries; kept as a field so onDestroy can
     * detach this activity from it.
     */
    private var updateRequest: ProgramRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        getIMEI()

        // When started inside an existing task, for example from the home-screen shortcut while
        // the app is running, this splash closes itself instead of stacking a second copy.
        if (!isTaskRoot) {
            finish()
            return
        }
    }

    /**
     * An empty stored id means none has been saved yet. On API 23+ without READ_PHONE_STATE it
     * asks for the permission with request code 10 and returns; initilize then runs from
     * onRequestPermissionsResult instead. Every other path saves the id and calls initilize at
     * once.
     */
    private fun getIMEI() {
        if (BiyabSharedPreferencesHelper(this).imei == "") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), 10)
                } else {
                    val telephonyManager = this.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
                    getImei(telephonyManager)
                    BiyabSharedPreferencesHelper(this).setImei(getImei(telephonyManager))
                    initilize()
                }
            } else {
                val telephonyManager = this.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
                BiyabSharedPreferencesHelper(this).setImei(getImei(telephonyManager))
                initilize()
            }
        } else {
            initilize()
        }
    }

    /**
     * Chooses the source by API level: below 26 it reads deviceId, 26 to 28 it reads imei, and 29
     * and up it reads Settings.Secure.ANDROID_ID. For example, a device on SDK 30 gets ANDROID_ID
     * and never touches the TelephonyManager.
     */
    private fun getImei(objTelephony: TelephonyManager): String {
        val str: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                str = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
            } else {
                str = objTelephony.imei
            }
        } else {
            str = objTelephony.deviceId
        }
        return str
    }

    /**
     * Must run before checkUpdateProgram so that the observer and the download receiver are in
     * place before the server answers.
     */
    private fun initilize() {
        IntObserver.getInstance("updateProgram").addObserver(this)
        downloadManager = this.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        this.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        // Only the exact value "0" creates the shortcut; the flag is set to "1" first, so later
        // starts skip it.
        if (BiyabSharedPreferencesHelper(this).shortcut == "0"){
            BiyabSharedPreferencesHelper(this).setShortcut("1")
            createShortcut()
        }

        checkUpdateProgram()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches from both channels so that late responses or posted values do not reach a
        // destroyed activity.
        IntObserver.getInstance("updateProgram").removeObserver(this)
        if (updateRequest != null) {
            updateRequest!!.removeObserver(this)
        }
    }


    /**
     * Maps the stored login state to the next screen: "" opens SplashPagesActivity, "0" opens
     * MainActivity, and "-3", "-1" and "-2" open LoginActivity with checkStepRegister "0", "1" and
     * "2". Any other value opens nothing and the splash stays on screen.
     */
    private fun checkIsLogedIn() {
        if (BiyabSharedPreferencesHelper(this).getIsLoggin().equals("")) {
            startSplashPagesActivity()
        } else if (BiyabSharedPreferencesHelper(this).getIsLoggin().equals("0")) {
            startMainActivity()
        } else if (BiyabSharedPreferencesHelper(this).getIsLoggin().equals("-3")) {
            startLoginActivity("0")
        } else if (BiyabSharedPreferencesHelper(this).getIsLoggin().equals("-1")) {

            startLoginActivity("1")
        } else if (BiyabSharedPreferencesHelper(this).getIsLoggin().equals("-2")) {
            startLoginActivity("2")
        }
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private fun startSplashPagesActivity() {
        val intent = Intent(this, SplashPagesActivity::class.java)
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private fun startLoginActivity(stateCheckRegister: String) {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("checkStepRegister", stateCheckRegister)
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * The false argument is passed unchanged to sendRequestCheckUpdate; the answer comes back
     * through getResponseUpdateProgram.
     */
    private fun checkUpdateProgram() {
        if (updateRequest == null) {
            updateRequest = ProgramRequest()
        }

        updateRequest!!.addObserver(this)
        updateRequest!!.sendRequestCheckUpdate(false)
    }

    /**
     * Null data means there is no update info, so routing runs after a 200 ms delay on
     * Beeyab.handler. Otherwise the download URL is stored for the download path. If
     * current_version_is_valid is "1", a newer server version shows the dialog in state "1" and an
     * equal or older one routes on. Any other value, for example "0", shows state "2" whatever the
     * version.
     */
    override fun getResponseUpdateProgram(response: ServiceHelper.GetProgramResult) {

        if (response.data == null) {
            Beeyab.handler.postDelayed(Runnable { checkIsLogedIn() }, 200)
        } else {

            DataHolder.downloadUrl = response.data!!.download_url
            urlApk = Uri.parse(response.data!!.download_url)
            if (response.data!!.current_version_is_valid == "1") {
                var state: String = ""
                var versionName = ""
                try {
                    // If the package lookup fails, versionName stays "" and is compared in that
                    // form.
                    versionName = Beeyab.context.packageManager.getPackageInfo(Beeyab.context.packageName, 0).versionName

                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

                if (BiyabUtils.isNewerVersion(response.data!!.new_version, versionName)) {
                    state = "1"
                    val dialog = CheckNewVersionProgramDialog()
                    dialog.showDialog(state, response.description, response.data!!.download_url)
                } else {
                    checkIsLogedIn()
                }
            } else {
                val state: String = "2"
                val dialog = CheckNewVersionProgramDialog()
                dialog.showDialog(state, response.description, response.data!!.download_url)
            }
        }
    }

    override fun getResponseReportProgram(response: ServiceHelper.GetReportProgramResult) {

    }

    override fun getResponseListChangedProgram(response: ServiceHelper.GetVersionCodeProgramResult) {

    }

    /**
     * The three values are independent checks, and only one can match. For 0, if storage
     * permission is still missing, the download waits for onRequestPermissionsResult. Any other
     * value is ignored.
     */
    override fun onDataChanged(intData: Int) {
        if (intData == -1) {
            checkUpdateProgram()
        }

        if (intData == 0) {
            if (isStoragePermissionGranted()) {
                downloadApk()
            }
        }
        if (intData == 1) {
            checkIsLogedIn()
        }

    }

    /**
     * Request code 10 is the phone-state request from getIMEI. Any other code is taken as the
     * storage request, and it starts the download only when access is granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 10) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val telephonyManager = this.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
                BiyabSharedPreferencesHelper(this).setImei(getImei(telephonyManager))
                initilize()
            } else {
                // Without the permission the app goes on with no device id.
                initilize()
            }
        } else {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadApk()
            }
        }
    }

    /**
     * Uses the launcher INSTALL_SHORTCUT broadcast. The shortcut relaunches this activity with
     * ACTION_MAIN, and the isTaskRoot check in onCreate handles that relaunch.
     */
    private fun createShortcut() {
        val shortcutIntent = Intent(this, SplashActivity::class.java)
        shortcutIntent.action = Intent.ACTION_MAIN
        val addIntent = Intent()
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "بیاب")
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this,
                        R.mipmap.ic_launcher_round))
        addIntent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
        this.sendBroadcast(addIntent)

    }


}
