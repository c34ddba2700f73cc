/*
 * Binds one row of the navigation drawer and maps its id string, "0" to "6", to an action. The
 * actions are signalling the "pageDrawer" IntObserver, sharing the download link, opening the
 * report dialog, checking for an update, opening the about or recent-changes screen, or opening
 * the exit dialog. The update check goes through a ProgramRequest that calls back into
 * getResponseUpdateProgram, which picks the version dialog to show. While shown, the row also
 * observes "pageDrawer", though its callback does nothing.
 */
package ir.nordetor.biyab.ListItem

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Dialog.CheckNewVersionProgramDialog
import ir.nordetor.biyab.Dialog.DialogSendReportProgram
import ir.nordetor.biyab.Dialog.ExitAccountDialog
import ir.nordetor.biyab.Fragment.AboutMeFragment
import ir.nordetor.biyab.Fragment.DrawerFragment.RecentlyListChangedFragment
import ir.nordetor.biyab.Model.DrawerModel
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.ChangerFragment
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.ProgramRequest

class DrawerItem(var drawerModel: DrawerModel) : SyntheticDataItem<Any>(R.layout.item_drawer), IntObserver.IntDataObserver, ProgramRequest.ProgramResponse {

    override fun initializeView(view: View?) {
        val txtTitle = containerView.findViewById<AppCompatTextView>(R.id.txtTitle)
        txtTitle.text = drawerModel.title
        val rlDrawer = containerView.findViewById<RelativeLayout>(R.id.rlDrawer)
        rlDrawer.setOnClickListener {
            // An id outside "0" to "6" makes the click do nothing.
            when (drawerModel.id) {
                "0" -> {
                    IntObserver.getInstance("pageDrawer").informObservers(0)
                }
                "1" -> {
                    introducingApp()
                }
                "2" -> {
                    DialogSendReportProgram().showDialog()
                }
                "3" -> {
                    checkUpdateProgram()
                }
                "4" -> {
                    ChangerFragment.replaceFragmentsWithfadeAnimation(AboutMeFragment())
                }
                "5" -> {
                    ChangerFragment.replaceFragmentsWithfadeAnimation(RecentlyListChangedFragment())
                }
                "6" -> {
                    ExitAccountDialog().showDialog()
                }
            }
        }

    }

    private fun introducingApp() {
        // The share text ends with DataHolder.downloadUrl, which getResponseUpdateProgram
        // overwrites, so it carries the value last stored in this process.
        val text = "نرم‌افزار بیاب باقابلیت جستجوی مؤسسات و اماکن فرهنگی از لینک زیر قابل دانلود است" + "\n" + DataHolder.downloadUrl
        val intent = Intent(android.content.Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        Beeyab.currentActivity.startActivity(Intent.createChooser(intent, "انتخاب کنید..."))
    }

    //!متد به روز سازی برنامه
    private var updateRequest: ProgramRequest? = null

    /**
     * The request object is made once per item and then reused, and this item is added as its
     * observer on every click before the check is sent.
     */
    private fun checkUpdateProgram() {
        if (updateRequest == null) {
            updateRequest = ProgramRequest()
        }
        updateRequest!!.addObserver(this)
        updateRequest?.sendRequestCheckUpdate(true)
    }

    override fun getResponseUpdateProgram(response: ServiceHelper.GetProgramResult) {

        val dataProgram = response.data

        // With no data, dialog code "0" is shown with an empty download link.
        if (dataProgram == null) {
            CheckNewVersionProgramDialog().showDialog("0", response.description, "")
        } else {
            // kept, as SplashActivity keeps it, for the download "Yes" starts and for sharing the app
            DataHolder.downloadUrl = dataProgram.download_url
            var versionOfApp = ""
            // The installed version is compared only when current_version_is_valid is "1". Any
            // other value shows code "2" without reading the installed version.
            if (dataProgram.current_version_is_valid == "1") {
                try {
                    // If the package lookup fails, versionOfApp stays empty and is still passed to
                    // isNewerVersion.
                    versionOfApp = Beeyab.context!!.packageManager.getPackageInfo(Beeyab.context!!.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                // e.g. installed "2.9" against new_version "2.10" is older, so dialog "1" is shown.
                if (BiyabUtils.isNewerVersion(dataProgram.new_version, versionOfApp)) {
                    CheckNewVersionProgramDialog().showDialog("1", response.description, dataProgram.download_url)
                } else {
                    CheckNewVersionProgramDialog().showDialog("0", response.description, dataProgram.download_url)
                }
            } else {
                CheckNewVersionProgramDialog().showDialog("2", response.description, dataProgram.download_url)
            }
        }
    }

    override fun getResponseListChangedProgram(response: ServiceHelper.GetVersionCodeProgramResult) {
        //!nothing
    }

    override fun getResponseReportProgram(response: ServiceHelper.GetReportProgramResult) {
        //!NOTHING
    }

    override fun onDataChanged(intData: Int) {

    }


    /**
     * Registering on show and unregistering on hide limits "pageDrawer" notifications to rows on
     * screen.
     */
    override fun onShowItem() {
        super.onShowItem()
        IntObserver.getInstance("pageDrawer").addObserver(this)
    }

    override fun onHideItem() {
        super.onHideItem()
        IntObserver.getInstance("pageDrawer").removeObserver(this)
    }

}
