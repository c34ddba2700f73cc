/*
 * Hosts the app's five main pages in one ViewGroupSwitcher and switches between them from the
 * bottom navigation bar or from int events on IntObserver channels. Every switch records the shown
 * page index in DataHolder.currentPagerSelect, which backPressed later reads. onCreate builds the
 * switcher, registers on the channels and then wires the bottom bar, and onDestroy removes the
 * same registrations. A showcase tour driven by DataHolder.showCaseStep walks the user through the
 * menu and tabs and keeps the bottom bar locked until it ends. Other paths start a requested
 * update download, put speech results into the search field and handle the back key, which acts
 * only on the home page and exits on a second press within two seconds.
 */
package ir.nordetor.biyab.Activity

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText

import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewGroupSwitcher

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Common.Tags
import ir.nordetor.biyab.Fragment.BottomNavigation.AroundMeFragment
import ir.nordetor.biyab.Fragment.BottomNavigation.HomeFragment
import ir.nordetor.biyab.Fragment.BottomNavigation.NewPlaceFragment
import ir.nordetor.biyab.Fragment.BottomNavigation.ProfileFragment
import ir.nordetor.biyab.Fragment.BottomNavigation.SearchFragment
import ir.nordetor.biyab.Helper.BottomNavigationHelper
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.DataHolder

import smartdevelop.ir.eram.showcaseviewlib.GuideView

class MainActivity : BeeyabBaseActivity(), IntObserver.IntDataObserver
{
    override fun onResume()
    {
        super.onResume()
        // This runs on every resume, so shared code sees the foreground activity;
        // checkShowCaseView reads its strings through Beeyab.context.
        Beeyab.currentActivity = this
        Beeyab.context = this
    }

    private lateinit var bottomNavigationHelper: BottomNavigationHelper
    // This is armed by the first back press on home and cleared 2000 ms later by a posted
    // Runnable.
    private var doubleBackToExitPressedOnce: Boolean = false
    // This is assigned in onCreate before setupViewPager fills it, so the ?. calls act on a real
    // switcher from then on.
    var viewChanger: ViewGroupSwitcher? = null
    private var chekPage= 0

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The switcher must exist before initilize runs, because setupViewPager adds pages through
        // it and its ?. calls would otherwise do nothing.
        viewChanger = ViewGroupSwitcher(findViewById<LinearLayout>(R.id.viewGroup))
        IntObserver.getInstance("pageDrawer").addObserver(this)
        IntObserver.getInstance("showCaseView").addObserver(this)
        IntObserver.getInstance(Tags.CloseDrawer).addObserver(this)
        IntObserver.getInstance("updateProgram").addObserver(updateProgram)
        // initilize must come before onClick because onClick uses the lateinit
        // bottomNavigationHelper, which would throw if it were read before being assigned.
        initilize()
        onClick()
    }

    // "Yes" on an update the drawer found (CheckNewVersionProgramDialog sends 0) downloads it as
    // SplashActivity does at launch.
    private val updateProgram = object : IntObserver.IntDataObserver
    {
        override fun onDataChanged(intData: Int)
        {
            // Any value other than 0 is ignored.
            if (intData == 0)
            {
                urlApk = Uri.parse(DataHolder.downloadUrl)
                downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The completion receiver is registered before the download starts. If permission
                // is still missing, downloadApk is not called here and the download starts from
                // onRequestPermissionsResult once the user grants it.
                registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                if (isStoragePermissionGranted())
                    downloadApk()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1 is the storage permission isStoragePermissionGranted asks for before the download.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            downloadApk()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // Each registration made in onCreate is undone here, so no channel keeps calling this
        // activity after it is destroyed.
        IntObserver.getInstance("pageDrawer").removeObserver(this)
        IntObserver.getInstance("showCaseView").removeObserver(this)
        IntObserver.getInstance(Tags.CloseDrawer).removeObserver(this)
        IntObserver.getInstance("updateProgram").removeObserver(updateProgram)
        // the bottom bar's helper registered itself on "pageDrawer" when it was built
        IntObserver.getInstance("pageDrawer").removeObserver(bottomNavigationHelper)
    }

    private fun initilize()
    {
        // backPressed pops this manager's back stack before it considers exiting.
        Beeyab.fragmentManagerV4 = supportFragmentManager
        bottomNavigationHelper = BottomNavigationHelper(this, findViewById<RelativeLayout>(R.id.bottomNavigation))
        setupViewPager()
    }

    private fun onClick()
    {
        bottomNavigationHelper.setOnSelectedNavigation(object : BottomNavigationHelper.OnSelectedNavigation
        {
            // position is the clicked view id, not a page index. For example, rlSearch stores 2
            // and shows page 2, so currentPagerSelect always matches the visible page.
            override fun onSelected(position: Int)
            {
                // navigation stays locked until the showcase tour has finished
                if(DataHolder.showCaseStep>5)

                    when (position)
                    {
                        R.id.rlAroundMe ->
                        {

                            DataHolder.currentPagerSelect = 1

                            viewChanger?.showView(1)


                        }
                        R.id.rlHome ->
                        {

                            DataHolder.currentPagerSelect = 4

                            viewChanger?.showView(4)

                        }
                        R.id.rlNewPlace ->
                        {

                            DataHolder.currentPagerSelect = 3

                            viewChanger?.showView(3)

                        }
                        R.id.rlProfile ->
                        {

                            DataHolder.currentPagerSelect = 0

                            viewChanger?.showView(0)

                        }
                        R.id.rlSearch ->
                        {

                            DataHolder.currentPagerSelect = 2

                            viewChanger?.showView(2)

                        }
                    }
            }
        })

    }

    private fun setupViewPager()
    {
        val bundle0 = Bundle()
        val item0 = ProfileFragment()
        // The index is passed as a string under "stepper", not as an int.
        bundle0.putString("stepper", "0")
        item0.setArguments(bundle0)

        val bundle1 = Bundle()
        val item1 = AroundMeFragment()
        bundle1.putString("stepper", "1")
        item1.setArguments(bundle1)

        val bundle2 = Bundle()
        val item2 = SearchFragment()
        bundle2.putString("stepper", "2")
        item2.setArguments(bundle2)

        val bundle3 = Bundle()
        val item3 = NewPlaceFragment()
        bundle3.putString("stepper", "3")
        item3.setArguments(bundle3)

        val bundle4=Bundle()
        val item4= HomeFragment()
        bundle4.putString("stepper","4")
        item4.arguments=bundle4

        // The order of addView fixes the page indexes used by showView: 0 profile, 1 around me, 2
        // search, 3 new place, 4 home. They match each fragment's "stepper" argument.
        viewChanger?.addView(item0)
        viewChanger?.addView(item1)
        viewChanger?.addView(item2)
        viewChanger?.addView(item3)
        viewChanger?.addView(item4)
        // The activity opens on home. Setting currentPagerSelect to 4 as well lets the very first
        // back press be handled.
        viewChanger?.showView(4)

        DataHolder.currentPagerSelect = 4
    }

    // This one handler serves all three channels registered in onCreate. A value of -6 starts or
    // continues the tour, and a positive value switches to that page. Zero and other negatives do
    // nothing; for example, the -10 that backPressed sends on Tags.CloseDrawer matches neither
    // branch.
    override fun onDataChanged(intData: Int)
    {
        if (intData==-6)
        {
            checkShowCaseView()
        }
        else if(intData>0)
        {
            DataHolder.currentPagerSelect = intData
            viewChanger?.showView(intData)
        }
    }

    private fun showCaseView(view: View, title: String, comment:String)
    {

        // The guide can be dismissed by touching anywhere. Its onDismiss calls back into
        // checkShowCaseView, which chains the tour without any other trigger.
        GuideView.Builder(this)
            .setTitle(title)
            .setContentText(comment)
            .setGravity(GuideView.Gravity.center)
            .setTargetView(view)
            .setDismissType(GuideView.DismissType.anywhere)
            .setGuideListener(object :
                GuideView.GuideListener
            {
                override fun onDismiss(view: View?)
                {
                    checkShowCaseView()
                }

            }).build().show()
    }

    private fun checkShowCaseView()
    {

        // DataHolder.showCaseStep drives the showcase tour: -2 shows the menu, -1 the category
        // button, then 0 to 4 the five bottom tabs. Each dismissal calls back here, so the tour advances
        // one step per dismissal.
        when (DataHolder.showCaseStep)
        {
            -2 -> {
                showCaseView(findViewById<RelativeLayout>(R.id.rlMenu), Beeyab.context.resources.getString(R.string.case_view_title_menu), Beeyab.context.resources.getString(R.string.case_view_comment_menu))
            }
            -1 -> {
                showCaseView(findViewById<RelativeLayout>(R.id.llMore), Beeyab.context.resources.getString(R.string.case_view_title_category), Beeyab.context.resources.getString(R.string.case_view_comment_category))
            }
            // Tour steps are not page indexes. Step 0 highlights the home tab, whose page is 4,
            // and step 4 highlights profile, whose page is 0.
            0 -> {
                showCaseView(findViewById<RelativeLayout>(R.id.rlHome), Beeyab.context.resources.getString(R.string.case_view_title_home), Beeyab.context.resources.getString(R.string.case_view_comment_home))
            }
            1 -> {
                showCaseView(findViewById<RelativeLayout>(R.id.rlNewPlace), Beeyab.context.resources.getString(R.string.case_view_title_new_place), Beeyab.context.resources.getString(R.string.case_view_comment_new_place))
            }
            2 -> {
                showCaseView(findViewById<RelativeLayout>(R.id.rlSearch), Beeyab.context.resources.getString(R.string.case_view_title_search), Beeyab.context.resources.getString(R.string.case_view_comment_search))
            }
            3 -> {
                showCaseView(findViewById<RelativeLayout>(R.id.rlAroundMe), Beeyab.context.resources.getString(R.string.case_view_title_around_me), Beeyab.context.resources.getString(R.string.case_view_comment_around_me))
            }
            4 -> {
                showCaseView(findViewById<RelativeLayout>(R.id.rlProfile), Beeyab.context.resources.getString(R.string.profile), Beeyab.context.resources.getString(R.string.case_view_comment_profile))
            }
        }

        // The counter advances even when no case matches. After the profile step, showCaseStep is
        // 5; dismissing it runs this once more with no view shown and leaves showCaseStep at 6,
        // which is what unlocks navigation (showCaseStep > 5).
        DataHolder.showCaseStep++
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)


        // Request code Tags.REQ_CODE_SPEECH_INPUT with RESULT_OK carries speech recognizer results.
        // The first match is written into the search field.
        if (requestCode == Tags.REQ_CODE_SPEECH_INPUT && resultCode == Activity.RESULT_OK)
        {
            // If data is null, nothing is written.
            data?.apply()
            {
                val result = this.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                findViewById<AppCompatEditText>(R.id.edtSearch).setText(result.get(0))
            }
        }
    }

    override fun backPressed()
    {
        // The back key is ignored on every page except home (index 4), so it neither returns to
        // home nor exits from another page.
        if (DataHolder.currentPagerSelect != 4){
            return
        }
        // Fragments pushed onto the back stack are popped one per press before the drawer or exit
        // logic is reached.
        if (Beeyab.fragmentManagerV4.backStackEntryCount > 0)
        {
            Beeyab.fragmentManagerV4.popBackStack()
        }
        else
        {
            when
            {
                // The page check is already guaranteed by the early return. An open drawer is
                // closed by sending -10 on the CloseDrawer channel, and the activity does not
                // exit.
                DataHolder.currentPagerSelect==4 && DataHolder.checkOpenDrawer==true->
                {
                    IntObserver.getInstance(Tags.CloseDrawer).informObservers(-10)
                }
                // For example, a first press at 0 s shows the toast and a second press at 1.5 s
                // finishes the activity. A press at 2.5 s finds the flag already reset and only
                // shows the toast again.
                doubleBackToExitPressedOnce ->
                {
                    finish()
                }
                else ->
                {
                    doubleBackToExitPressedOnce = true
                    Toast.makeText(this,
                        resources.getString(R.string.exit_),
                        Toast.LENGTH_SHORT).show()

                    // The reset runs on the shared Beeyab.handler after 2000 ms.
                    Beeyab.handler.postDelayed(object : Runnable
                    {
                        override fun run()
                        {
                            doubleBackToExitPressedOnce = false
                        }
                    }, 2000)
                }
            }
        }
    }
}
