/*
 * Home screen fragment that loads slider images and main categories from ServiceHelper, then fills
 * an auto-advancing ViewPager, a four-column category grid and a drawer list built from a string
 * array. setData starts both requests and is the callback handed to RetryHelper. Each response
 * either calls finished on the helper or asks it to retry, depending on the error. While the view
 * exists the fragment listens on the "showCaseView" and Tags.CloseDrawer IntObserver channels, and
 * while attached it is registered as a back-press listener of BeeyabBaseActivity. On first run it
 * shows a question dialog once and records that in shared preferences.
 */
package ir.nordetor.biyab.Fragment.BottomNavigation

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment

import ir.nordetor.biyab.R
import ir.nordetor.biyab.Activity.BeeyabBaseActivity
import ir.nordetor.biyab.Adapter.ImageSliderAdapter
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Common.Tags
import ir.nordetor.biyab.Fragment.Category.AllCategoryfragment
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Helper.RetryHelper
import ir.nordetor.biyab.ListItem.Category.CategoryItem
import ir.nordetor.biyab.ListItem.Category.MainCategoryItem
import ir.nordetor.biyab.ListItem.DrawerItem
import ir.nordetor.biyab.Model.CategoryModel
import ir.nordetor.biyab.Model.DrawerModel
import ir.nordetor.biyab.Model.ImageSliderModel
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.ChangerFragment
import ir.nordetor.biyab.Tools.DataHolder

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import me.relex.circleindicator.CircleIndicator

import retrofit2.HttpException

/**
 * Implements IntObserver.IntDataObserver for channel values and onBackPressedListener so the
 * hosting activity can ask it about back presses.
 */
class HomeFragment : ViewContainerFragment(), IntObserver.IntDataObserver, BeeyabBaseActivity.onBackPressedListener {
    /**
     * Page count of the slider, set in setSliderMain; the Update runnable wraps currentPage back
     * to 0 when it reaches this value.
     */
    private var NUM_PAGES = 0
    /**
     * Index handed to the next setCurrentItem call; it is post-incremented on each tick and
     * overwritten by onPageSelected.
     */
    private var currentPage = 0
    private var listImage: MutableList<ImageSliderModel?> = ArrayList()
    /**
     * One Timer for the fragment's whole life, cancelled only in onDestroy; a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private val swipeTimer = Timer()
    /**
     * The task now scheduled on swipeTimer, kept so a later slider load can cancel it first.
     */
    private var swipeTask: TimerTask? = null
    private var listCategory: MutableList<CategoryItem> = ArrayList()
    private var itemDrawer: MutableList<DrawerItem> = ArrayList()
    private var dialog: Dialog? = null
    private var retryHelper: RetryHelper? = null
    private var contentView: View? = null


    /**
     * Layout that ViewContainerFragment inflates for this fragment.
     */
    override val viewRes: Int
        get() = R.layout.fragment_home

    /**
     * initialize and setOnClick use requireView, so they run after the view exists; the two
     * observer registrations made here are removed in onDestroyView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialize()
        setOnClick()
        IntObserver.getInstance("showCaseView").addObserver(this)
        IntObserver.getInstance(Tags.CloseDrawer).addObserver(this)
        context?.let {
            // setData is passed to the helper as the callback; without a context no helper is
            // created, and later finished and retry calls use it through ?. or !!.
            retryHelper = RetryHelper.getInstanceAndCall(it, { setData() }, 2)
        }
        // The preference showView acts as a first-run flag: "0" shows the dialog and stores "1",
        // and any other value sets showCaseStep to 6 directly.
        if (Beeyab.currentActivity != null) {
            BiyabSharedPreferencesHelper(Beeyab.currentActivity)
            if (BiyabSharedPreferencesHelper(Beeyab.currentActivity).showView == "0") {
                showDialogQuestionShoeCaseView()
                BiyabSharedPreferencesHelper(Beeyab.currentActivity).setShowView("1")
            } else {
                DataHolder.showCaseStep = 6
            }
        }
    }

    private var bundle = Bundle()
    /**
     * Returns true only when the "stepper" string in bundle equals DataHolder.currentPagerSelect
     * as text, closing the drawer first if it is open; it still returns true when the drawer was
     * already closed.
     */
    override fun onBackPressed(): Boolean {
        return if (bundle.getString("stepper") == DataHolder.currentPagerSelect.toString()) {
            if (requireView().findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(requireView().findViewById<RelativeLayout>(R.id.drawer)))
                requireView().findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(requireView().findViewById<RelativeLayout>(R.id.drawer))
            true
        } else false
    }

    /**
     * requestFeature is called before setContentView, which Android requires for window features.
     */
    private fun showDialogQuestionShoeCaseView() {
        dialog = Dialog(requireContext(), R.style.FadeInAnimateDialog)
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.attributes.windowAnimations = R.style.FadeInDialogAnimation
        dialog!!.setContentView(R.layout.dialog_update_program)
        dialog!!.setCancelable(true)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val wlp = dialog!!.window!!.attributes
        dialog!!.window!!.attributes = wlp
        val lytContainer = dialog!!.findViewById<RelativeLayout>(R.id.rl)
        lytContainer.setOnClickListener {
            dialog!!.dismiss()
            DataHolder.showCaseStep = 6
        }
        val txtHeader = dialog!!.findViewById<AppCompatTextView>(R.id.txtTozihat)
        // Replaces the dialog layout's header text with the support string.
        txtHeader.text = resources.getString(R.string.support)
        val btnNo = dialog!!.findViewById<Button>(R.id.btnNo)
        btnNo.setOnClickListener {
            dialog!!.dismiss()
            DataHolder.showCaseStep = 6
        }
        val btnYes = dialog!!.findViewById<Button>(R.id.btnYes)
        btnYes.setOnClickListener {
            dialog!!.dismiss()
            // Yes sends -6 on the "showCaseView" channel and leaves DataHolder.showCaseStep alone.
            // No and a tap on the container set it to 6 instead.
            IntObserver.getInstance("showCaseView").informObservers(-6)
        }
        dialog!!.show()
    }

    /**
     * Starts both requests together; each one calls finished or retry on the shared retryHelper on
     * its own.
     */
    private fun setData() {
        getSliderImage()
        getCategoryMain()
    }

    /**
     * The cast throws ClassCastException if the host activity is not a BeeyabBaseActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as BeeyabBaseActivity).onBackPressedListeners.add(this)
    }

    /**
     * Removes the listener added in onAttach so the activity no longer calls this fragment.
     */
    override fun onDetach() {
        super.onDetach()
        (activity as BeeyabBaseActivity).onBackPressedListeners.remove(this)
    }

    private fun initialize() {
        setVersion()
        // Mirrors the drawer's open or closed state into DataHolder.checkOpenDrawer for other code
        // to read.
        requireView().findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {
                DataHolder.checkOpenDrawer = true
            }

            override fun onDrawerClosed(drawerView: View) {
                DataHolder.checkOpenDrawer = false
            }

            override fun onDrawerStateChanged(newState: Int) {}
        })
    }

    /**
     * If the package lookup fails, version stays empty and only the label is shown.
     */
    private fun setVersion() {
        var version = ""
        try {
            version = Beeyab.context!!.packageManager.getPackageInfo(Beeyab.context!!.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        val txtVersion = requireView().findViewById<AppCompatTextView>(R.id.txtVersion)
        // trimIndent drops the raw string's blank first and last lines and its indent, leaving one
        // line: the version label, two spaces, then versionName.
        txtVersion.text = """
         ${context!!.resources.getString(R.string.version)}  $version
         """.trimIndent()
    }

    private fun setOnClick() {
        requireView().findViewById<View>(R.id.llMore).setOnClickListener {
            // Opens all categories whenever DataHolder.showCaseStep is anything but 0.
            if (DataHolder.showCaseStep != 0 || DataHolder.showCaseStep == 6)
                ChangerFragment.replaceFragmentsWithfadeAnimation(AllCategoryfragment())
        }

        // Closes the drawer with no showCaseStep check, unlike rlMenu, which opens it.
        requireView().findViewById<View>(R.id.rlClose).setOnClickListener {
            requireView().findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(requireView().findViewById<RelativeLayout>(R.id.drawer))
        }
        requireView().findViewById<View>(R.id.rlMenu).setOnClickListener {
            // Opens the drawer whenever DataHolder.showCaseStep is anything but -1.
            if (DataHolder.showCaseStep != -1 || DataHolder.showCaseStep == 6)
                requireView().findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(requireView().findViewById<RelativeLayout>(R.id.drawer))
        }
    }

    private fun getSliderImage() {
        // Sends the stored user's access_token and user_code; with no stored userModel both
        // arguments are null.
        ServiceHelper.getListSliderMain(BiyabSharedPreferencesHelper(Beeyab.context).userModel?.access_token, BiyabSharedPreferencesHelper(Beeyab.context).userModel?.user_code, object : CustomObserver<ServiceHelper.GetSliderMain>() {
            override fun onComplete() {
                super.onComplete()
            }

            override fun onNext(response: ServiceHelper.GetSliderMain) {
                super.onNext(response)
                retryHelper?.finished()
                // The view check skips the UI update when the response arrives after the view is
                // gone; finished is still called.
                if (view != null) setSliderMain(response.data as List<ImageSliderModel?>)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                if (e is HttpException) {
                    // 404, 400 and 500 stop retrying. Any other failure, non-HTTP errors included,
                    // calls retry; for example a 503 retries and a 500 does not.
                    if (e.code() == 404 || e.code() == 400 || e.code() == 500) {
                        retryHelper!!.finished()
                        return
                    }
                }
                retryHelper!!.retry()
            }
        })
    }

    /**
     * Undoes what onViewCreated set up: the retry helper is disabled and both IntObserver
     * registrations are removed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (retryHelper != null)
            retryHelper!!.disable()

        IntObserver.getInstance("showCaseView").removeObserver(this)
        IntObserver.getInstance(Tags.CloseDrawer).removeObserver(this)
    }

    /**
     * listImage is refilled from the list, each item with typeCheck forced to "1". A null entry
     * throws NullPointerException.
     */
    private fun setSliderMain(list: List<ImageSliderModel?>) {
        listImage.clear()
        for (i in list.indices) {
            val img = ImageSliderModel()
            img.id = list[i]!!.id
            img.url = list[i]!!.url
            img.data = list[i]!!.data
            img.typeCheck = "1"
            img.type = list[i]!!.type
            listImage.add(img)
        }
        // With three images NUM_PAGES is 3, so Update asks for pages 0, 1 and 2 before resetting
        // currentPage to 0.
        NUM_PAGES = listImage.size
        // The adapter gets listImage itself, the same list that is cleared and refilled on the
        // next load.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = ImageSliderAdapter(Beeyab.currentActivity, listImage)
        requireView().findViewById<CircleIndicator>(R.id.indicator).setViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        autoStartViewPager()
    }

    private fun getCategoryMain() {
        // Unlike the slider request, this one enables a loading dialog and treats 500 as
        // retryable; only 404 and 400 stop here.
        ServiceHelper.getListCategoryMain(object : CustomObserver<ServiceHelper.GetCategoryMain>() {
            override fun onNext(response: ServiceHelper.GetCategoryMain) {
                super.onNext(response)
                retryHelper?.finished()
                // records!! throws if the response has no records list.
                if (view != null) setListCategory(response.data.records!!)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400) {
                        retryHelper!!.finished()
                        return
                    }
                }
                retryHelper!!.retry()
            }
        }.enableLoadingDialog(context))
    }

    /**
     * Copies each record into a new CategoryModel with level "0", replacing null parent_name and
     * parent_id with empty strings; a null record throws NullPointerException.
     */
    private fun setListCategory(list: List<CategoryModel?>) {
        listCategory.clear()
        for (i in list.indices) {
            val model = CategoryModel()
            model.id = list[i]!!.id
            model.name = list[i]!!.name
            model.level = "0"
            model.parent_name = if (list[i]!!.parent_name == null) "" else list[i]!!.parent_name
            model.parent_id = if (list[i]!!.parent_id == null) "" else list[i]!!.parent_id
            model.url = list[i]!!.url
            listCategory.add(MainCategoryItem(model))
        }
        // The grid is only set up when there is at least one category.
        if (listCategory.size > 0) {
            RecyclerViewDataItemAdapter.initializeGridRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerViewCategory), 4, listCategory)
        }
        // The drawer is filled only from here, so it gets items only after a category response is
        // handled.
        addItemDrawer()
    }

    private fun addItemDrawer() {
        val array = resources.getStringArray(R.array.drawer)
        itemDrawer.clear()
        // Each drawer item's id is its array position as text, so the first three entries get "0",
        // "1" and "2".
        for (i in array.indices) {
            val model = DrawerModel()
            model.id = i.toString()
            model.title = array[i]
            itemDrawer.add(DrawerItem(model))
        }
        // Nothing is installed when the drawer array is empty.
        if (itemDrawer.size > 0) {
            RecyclerViewDataItemAdapter.initializeLinearRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerViewDrawer), itemDrawer)
            makeNestedScrollSmooth()
        }
    }

    /**
     * After the adapter is set, a fresh LinearLayoutManager is assigned and nested scrolling is
     * switched off on the drawer list.
     */
    private fun makeNestedScrollSmooth() {
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.isAutoMeasureEnabled = true
        if (requireView().findViewById<View>(R.id.recyclerViewDrawer) != null) requireView().findViewById<RecyclerView>(R.id.recyclerViewDrawer).layoutManager = linearLayoutManager
        if (requireView().findViewById<View>(R.id.recyclerViewDrawer) != null) requireView().findViewById<RecyclerView>(R.id.recyclerViewDrawer).isNestedScrollingEnabled = false
    }

    // Advances the slider every 4 seconds, wrapping back to the first page
    private fun autoStartViewPager() {
        // Handler() binds to the calling thread's Looper, here the main thread; TimerTask.run
        // executes on the Timer's own thread, so it posts Update here to touch views.
        val handler = Handler()
        val Update = Runnable {
            if (currentPage == NUM_PAGES) {
                currentPage = 0
            }
            // The safe calls make ticks that fire after the view is destroyed do nothing, since
            // the timer lives until onDestroy.
            view?.findViewById<ViewPager>(R.id.viewPager)?.setCurrentItem(currentPage++, true)
        }
        // A reload replaces the running task, so the slider moves one page per tick.
        swipeTask?.cancel()
        swipeTask = object : TimerTask() {
            override fun run() {
                handler.post(Update)
            }
        }
        // First tick after 4000 ms, then one every 4000 ms.
        swipeTimer.schedule(swipeTask!!, 4000, 4000)
        requireView().findViewById<CircleIndicator>(R.id.indicator).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(pos: Int, arg1: Float, arg2: Int) {}
            // Keeps the auto-advance index in step with manual swipes, so the next tick continues
            // from the page now shown.
            override fun onPageSelected(position: Int) {
                currentPage = position
            }

            override fun onPageScrollStateChanged(pos: Int) {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer thread, which ends every scheduled slide task.
        swipeTimer.cancel()
    }

    /**
     * Both registered channels deliver here, and only -10 acts by closing the drawer; the -6 that
     * the dialog's Yes button sends on "showCaseView" is ignored by this method.
     */
    override fun onDataChanged(data: Int) {
        if (data == -10)
            requireView().findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(requireView().findViewById<RelativeLayout>(R.id.drawer))
    }
}
