/*
 * Each activity built on this class writes itself into Beeyab's static context, currentActivity
 * and fragmentManagerV4 when created and again when resumed. Back presses go to the registered
 * listeners in turn before the default handling. It also downloads a new APK: urlApk and
 * downloadManager are set, downloadApk shows a waiting dialog and enqueues the download to
 * Download/Biyab, and the onComplete receiver posts a notification, opens the package installer on
 * that same file and dismisses the dialog.
 */
package ir.nordetor.biyab.Activity

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.talrafen.commontools.Activities.BaseActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.BiyabUtils
import java.io.File

/**
 * Base of the app's activities: keeps Beeyab pointing at the activity in front, and offers back
 * to the registered listeners before backPressed().
 */
@Suppress("DEPRECATION")
open class BeeyabBaseActivity : BaseActivity() {

    /**
     * A listener returning true stops both the later listeners and the default back handling.
     */
    interface onBackPressedListener {
        /** Returns true when the press was handled. */
        fun onBackPressed(): Boolean
    }

    /**
     * Public so fragments and views can add themselves; they are asked in the order they were
     * added.
     */
    val onBackPressedListeners = ArrayList<onBackPressedListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so that fragments restored during super.onCreate already find
        // this activity in Beeyab.
        setCurrent()
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Set again on resume because returning from another activity makes this one the front one
        // without onCreate running.
        setCurrent()
    }

    private fun setCurrent() {
        Beeyab.currentActivity = this
        Beeyab.context = this
        Beeyab.fragmentManagerV4 = supportFragmentManager
    }

    override fun onBackPressed() {
        // Iterates a copy so a listener may remove itself while it is being asked.
        for (listener in ArrayList(onBackPressedListeners))
            if (listener.onBackPressed())
                return
        backPressed()
    }

    /**
     * Subclasses override this to change the default back action while the listeners still get the
     * press first.
     */
    open fun backPressed() {
        super.onBackPressed()
    }

    // The download of a new version of the app, from the update dialog's "Yes": SplashActivity's at
    // launch, MainActivity's from the drawer. urlApk and downloadManager are set before downloadApk.
    protected var urlApk: Uri? = null
    protected var downloadManager: DownloadManager? = null

    private var loadingDialog: Dialog? = null

    /**
     * The dialog is kept in loadingDialog so onComplete can dismiss it once the installer is
     * opened.
     */
    protected fun downloadApk() {
        loadingDialog = BiyabUtils.showWaitingDialog(Beeyab.context)
        loadingDialog!!.show()
        // Same path as the download destination below, since DIRECTORY_DOWNLOADS is "Download". An
        // old file is deleted first because onComplete installs exactly this path.
        val file = File(Environment.getExternalStorageDirectory(), "/Download/Biyab/" + Beeyab.currentActivity.resources.getString(R.string.app_name_download_file) + ".apk")
        if (file.exists()) {
            file.delete()
        }

        val request = DownloadManager.Request(urlApk)
        // The download may use Wi-Fi or mobile data but not roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setAllowedOverRoaming(false)
        request.setTitle(Beeyab.currentActivity.resources.getString(R.string.downloading) + Beeyab.currentActivity.resources.getString(R.string.app_name) + ".apk")
        request.setDescription(Beeyab.currentActivity.resources.getString(R.string.new_version_) + Beeyab.currentActivity.resources.getString(R.string.app_name) + ".apk")
        request.setVisibleInDownloadsUi(true)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/Biyab/" + Beeyab.currentActivity.resources.getString(R.string.app_name_download_file) + ".apk")
        // With no downloadManager set, the request is built but nothing is enqueued.
        if (downloadManager != null) {
            downloadManager!!.enqueue(request)
        }
    }

    /**
     * Opens the installer on the file at the same Download/Biyab path that downloadApk wrote,
     * after posting a notification.
     */
    internal var onComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {

            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            val mBuilder = NotificationCompat.Builder(this@BeeyabBaseActivity)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle(Beeyab.currentActivity.resources.getString(R.string.app_name))
                    .setContentText(Beeyab.currentActivity.resources.getString(R.string.new_version_))
            val notificationManager = this@BeeyabBaseActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.notify(455, mBuilder.build())
            val file = File(Environment.getExternalStorageDirectory(), "/Download/Biyab/" + Beeyab.currentActivity.resources.getString(R.string.app_name_download_file) + ".apk")
            var apkUri = Uri.fromFile(file)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(Beeyab.context, "ir.nordetor.biyab.authorities", file)
            }
            val install = Intent(Intent.ACTION_VIEW, apkUri)
            install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            install.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK, so
            // the installer starts in a fresh task.
            install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(install)
            this@BeeyabBaseActivity.closeNotificationBar()
            loadingDialog?.dismiss()
        }
    }


    /**
     * Returns true at once when storage access is granted or the device is below Android M.
     * Otherwise it asks and returns false; the answer arrives later with request code 1, which
     * PermisionUtils ignores, so callers must check again.
     */
    fun isStoragePermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true
            } else {

                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                return false
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            return true
        }
    }

    /**
     * Asks the system to collapse the notification shade so the installer is not hidden behind it.
     */
    fun closeNotificationBar() {
        this.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }
}
