/*
 * Robolectric tests that drive the account screens through their views against BackendStub via
 * TestBackend. Backend answers don't come synchronously, so waitFor advances the main looper 100
 * ms at a time until a condition holds, and started drains the started-activity queue for an
 * expected class. Observer channels, DataHolder fields and shared preferences outlive each test,
 * so reset clears them. MainActivity controllers are kept in mains and destroyed in tearDown.
 * Helpers v, type, click, choose and tap stand for a user's steps; question finds the shown yes/no
 * dialog.
 */
package ir.nordetor.biyab

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Telephony
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.talrafen.commontools.Observers.ObserverListContainer
import ir.nordetor.biyab.Activity.LoginActivity
import ir.nordetor.biyab.Activity.MainActivity
import ir.nordetor.biyab.Activity.SplashActivity
import ir.nordetor.biyab.Activity.SplashPagesActivity
import ir.nordetor.biyab.Common.Tags
import ir.nordetor.biyab.Fragment.Login.ChangeLocationFragment
import ir.nordetor.biyab.Fragment.Login.RegisterUserFragment
import ir.nordetor.biyab.Fragment.Login.ValidationCodeFragment
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Model.CategoryModel
import ir.nordetor.biyab.Observer.CategorySelectionObserver
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.Tools.DataHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.jetbrains.anko.AnkoExecutor
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import smartdevelop.ir.eram.showcaseviewlib.GuideView
import stub.backend.BackendStub
import stub.backend.Store
import java.time.Duration
import java.util.concurrent.Executor

/**
 * The account screens (intro, update check, login, registration, location, log-out, tour), each
 * from the screen the user is on, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Getters, so each use reads the current application and wraps its preferences afresh.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = BiyabSharedPreferencesHelper(app)

    @Before
    fun reset() {
        TestBackend.stub // started once, the app pointed at it
        TestBackend.device()
        // Granted before every test; the SMS-code tests depend on it.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        // channels and shared requests outlive the screens of earlier tests
        channels(IntObserver::class.java, "updateProgram", "stepSplash", "stepViewPager", "stopCounter", "pageDrawer",
            "showCaseView", Tags.CloseDrawer, Tags.EDIT_PROFILE_TAG)
        channels(CategorySelectionObserver::class.java, "default")
        DataHolder.requestUser = null
        // -2 is also what the tour test sets before its second main screen, so every test starts
        // the tour from the same step.
        DataHolder.showCaseStep = -2
    }

    @After
    fun tearDown() {
        // runCatching, since a test may already have destroyed a controller itself, as the tour
        // test does with declined.
        mains.forEach { runCatching { it.pause().stop().destroy() } }
    }

    /**
     * Reads the owner class's private static "observers" container by reflection and removes the
     * listed channel ids from it.
     */
    private fun channels(owner: Class<*>, vararg ids: String) {
        val container = owner.getDeclaredField("observers").apply { isAccessible = true }.get(null) as ObserverListContainer<*>
        ids.forEach { container.remove(it) }
    }

    /**
     * Advances the paused main looper's clock by ms, running every task posted or delayed up to
     * then.
     */
    private fun settle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * TestBackend.waitUntil decides how long to keep polling; each poll first advances 100 ms of
     * looper time.
     */
    private fun waitFor(condition: () -> Boolean) = TestBackend.waitUntil { settle(100); condition() }

    /** Waits until the app starts an activity of the class and returns its intent. */
    private fun started(type: Class<out Activity>): Intent {
        var found: Intent? = null
        waitFor {
            // nextStartedActivity returns null when the queue is empty, ending the sequence;
            // intents of other classes taken before a match are dropped.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }?.let { found = it }
            found != null
        }
        return found!!
    }

    /**
     * Started as from the launcher, with MAIN and LAUNCHER on the intent.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)).setup()

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup()

    /** The login screen once its registration page has listed the birth years, so that it may go at once. */
    private fun settledLogin() = login().also { login ->
        waitFor { login.get().supportFragmentManager.fragments.first { it is RegisterUserFragment }.v<Spinner>(R.id.spinnerBirthdate).adapter != null }
    }

    /** The page of a ViewGroupSwitcher that is shown. */
    private fun FragmentActivity.page(): Fragment = supportFragmentManager.fragments.single { !it.isHidden }

    /**
     * The !! makes a missing view fail the test at once.
     */
    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById<T>(id)!!
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Dialog.v(id: Int): T = findViewById<T>(id)!!
    private fun Fragment.type(id: Int, text: String?) = v<EditText>(id).setText(text)
    private fun Fragment.click(id: Int) = v<View>(id).performClick()

    /** The shown yes/no dialog (dialog_update_program). */
    private fun question(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.txtTozihat) != null }

    private fun choose(spinner: Spinner, text: String) {
        // The position is looked up anew on each call because the adapter may be replaced while
        // waiting.
        val at = { spinner.adapter?.let { a -> (0 until a.count).firstOrNull { a.getItem(it) == text } } }
        waitFor { at() != null }
        spinner.setSelection(at()!!)
        // the selection as the framework reports it once the spinner has laid out its row
        spinner.onItemSelectedListener?.onItemSelected(spinner, spinner.selectedView, at()!!, spinner.selectedItemId)
        settle()
    }

    /** Clicks the row of a list that shows the text (rows bind after their page arrives). */
    private fun tap(list: RecyclerView, text: String, id: Int) {
        var row: View? = null
        waitFor {
            list.measure(0, 0); list.layout(0, 0, 2000, 2000)
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it?.findViewById<TextView>(R.id.txtTitle)?.text == text }
            row != null
        }
        // The click goes to a view inside the row, such as layCategory to pick or rlClose to
        // remove.
        row!!.findViewById<View>(id)!!.performClick()
        settle()
    }

    private fun typePhone(page: Fragment, phone: String) {
        page.type(R.id.edtPhone, phone)
        page.click(R.id.btnSend)
    }

    /** The phone page, then the code the stand-in sent, typed on the code page. */
    private fun typePhoneAndCode(activity: FragmentActivity, phone: String) {
        typePhone(activity.page(), phone)
        waitFor { activity.page() is ValidationCodeFragment }
        // lastSmsCode(phone) is the code the backend recorded for that number.
        activity.page().type(R.id.edtValidationCode, TestBackend.stub.lastSmsCode(phone))
        activity.page().click(R.id.btnSend)
    }

    @Test
    fun firstRunShowsTheIntroWhoseButtonOpensTheLogin() {
        splash()
        val intro = Robolectric.buildActivity(SplashPagesActivity::class.java, started(SplashPagesActivity::class.java)).setup().get()
        // The intro has three pages; its button opens the login, stores "-3" as the login state
        // and finishes.
        assertEquals(3, intro.v<ViewPager>(R.id.viewPager).adapter!!.count)
        intro.v<Button>(R.id.btnOk).performClick()
        started(LoginActivity::class.java)
        assertEquals("-3", prefs.getIsLoggin())
        assertTrue(intro.isFinishing)
    }

    @Test
    fun refusingThePhoneStatePermissionStillOpensTheIntro() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        // Request code 10 is answered with a denial; the intro still starts.
        splash().get().onRequestPermissionsResult(10, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        started(SplashPagesActivity::class.java)
    }

    private fun withVersions(latest: String, min: String, job: () -> Unit) {
        // The stopping is in finally so that a failing job still stops this backend.
        val stub = BackendStub.start(0, Store.seeded().apply { setVersions(latest, min) }).useAsAppBackend()
        try { job() } finally { stub.stop() }
    }

    @Test
    fun anOptionalUpdateAsksAndGoesOnAForcedOneClosesOnNo() = withVersions("2.0", "0.9") {
        val optional = splash()
        waitFor { question() != null }
        assertEquals(app.getString(R.string.txt_no_update), question()!!.v<Button>(R.id.btnNo).text)
        question()!!.v<Button>(R.id.btnNo).performClick()
        started(SplashPagesActivity::class.java)
        optional.destroy()
        withVersions("2.0", "2.0") {
            val forced = splash()
            waitFor { question() != null }
            assertEquals(app.getString(R.string.exit), question()!!.v<Button>(R.id.btnNo).text)
            question()!!.v<Button>(R.id.btnNo).performClick()
            assertTrue(forced.get().isFinishing)
            assertEquals(null, shadowOf(app).nextStartedActivity)
            forced.destroy()
        }
    }

    @Test
    fun yesDownloadsTheApkAndOffersToInstallIt() = withVersions("2.0", "0.9") {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = splash()
        waitFor { question() != null }
        question()!!.v<Button>(R.id.btnYes).performClick()
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Yes enqueues one download, of DataHolder.downloadUrl, to Download/Biyab/Biyab.apk.
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(DataHolder.downloadUrl, request.uri.toString())
        assertEquals(listOf("Download", "Biyab", "Biyab.apk"), request.destination.pathSegments.takeLast(3))
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        settle()
        // The completion broadcast leads to a VIEW intent with the APK MIME type and a content Uri
        // of the downloaded file.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://ir.nordetor.biyab.authorities/external/Download/Biyab/Biyab.apk", install.data.toString())
        splash.destroy()
    }

    @Test
    fun aWrongPhoneAndAWrongCodeAreRefused() {
        val activity = login().get()
        // A seven-digit number is refused on the phone page with the login_mobile_number error; a
        // valid one reaches the code page, where "1" is refused and the login state stays "".
        typePhone(activity.page(), "0912555")
        assertEquals(app.getString(R.string.login_mobile_number), activity.page().v<EditText>(R.id.edtPhone).error)
        typePhone(activity.page(), "09125550001")
        waitFor { activity.page() is ValidationCodeFragment }
        activity.page().type(R.id.edtValidationCode, "1")
        activity.page().click(R.id.btnSend)
        waitFor { ShadowToast.getTextOfLatestToast() == "The code is not correct" }
        assertEquals("", prefs.getIsLoggin())
    }

    @Test
    fun theAnswerToThePhoneArrivingAfterTheLoginScreenWentKeepsThePhone() {
        // The login is settled first so that only the phone's answer is pending when the screen
        // goes; the phone must still be saved once it arrives.
        val login = settledLogin()
        typePhone(login.get().page(), "09125550008")
        login.pause().stop().destroy()
        waitFor { prefs.phone == "09125550008" }
    }

    @Test
    fun aLoginScreenClosedBeforeItsBirthYearsAreListedThrowsNothing() {
        login().pause().stop().destroy()
        // Both looper time and real time pass, so late answers reach the destroyed screen; the
        // test passes if nothing throws.
        repeat(10) { settle(100); Thread.sleep(30) }
    }

    /**
     * The same PDU as in CommonToolsTest, with the body's length in bytes (two per character)
     * before it.
     */
    private fun sms(body: String) {
        // SMS-DELIVER from +989121234567, UCS-2 body
        val pdu = "0004 0C91 891912325476 00 08 42107121436500".replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray() +
            byteArrayOf((body.length * 2).toByte()) + body.toByteArray(Charsets.UTF_16BE)
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
    }

    @Test
    fun aNewUserLogsInWithTheCodeFromTheSmsAndGoesOnToTheProfile() {
        val activity = login().get()
        typePhone(activity.page(), "09125550002")
        waitFor { activity.page() is ValidationCodeFragment }
        assertEquals(app.getString(R.string.send_validation_code), ShadowToast.getTextOfLatestToast())
        // The full text the backend sent; the code page reads the code from it and moves on to
        // registration without a click.
        sms(TestBackend.stub.lastSms("09125550002"))
        waitFor { activity.page() is RegisterUserFragment }
        assertEquals(TestBackend.stub.lastSmsCode("09125550002"), activity.supportFragmentManager.fragments
            .first { it is ValidationCodeFragment }.v<EditText>(R.id.edtValidationCode).text.toString())
        // A new user gets state "-1", the phone as mobile and is_new "1", and the title image is
        // hidden.
        assertEquals("-1", prefs.getIsLoggin())
        assertEquals("09125550002", prefs.userModel!!.mobile)
        assertEquals("1", prefs.userModel!!.is_new)
        assertEquals(View.GONE, activity.v<View>(R.id.imgTitle).visibility)
    }

    @Test
    fun aCodeFromTheSmsKeepsItsLeadingZeroAndAnSmsAfterTheScreenWentIsIgnored() {
        val login = settledLogin()
        typePhone(login.get().page(), "09125550009")
        waitFor { login.get().page() is ValidationCodeFragment }
        // The code must keep its leading zero in the field; the second SMS comes after the screen
        // is destroyed and must throw nothing.
        sms("Your Biyab login code is 01234")
        settle()
        assertEquals("01234", login.get().page().v<EditText>(R.id.edtValidationCode).text.toString())
        login.pause().stop().destroy()
        sms("Your Biyab login code is 12345")
        settle()
    }

    @Test
    fun aNewUserCompletesTheProfileAndMainOpens() {
        val phone = "09125550003"
        val login = login()
        val activity = login.get()
        typePhoneAndCode(activity, phone)
        waitFor { activity.page() is RegisterUserFragment }
        val page = activity.page() as RegisterUserFragment
        page.type(R.id.txtName, "Nima")
        page.type(R.id.txtFamily, "Rahimi")
        page.click(R.id.radioMan)
        choose(page.v(R.id.spinnerBirthdate), "1370")
        waitFor { (page.v<Spinner>(R.id.spinnerCities).adapter?.count ?: 0) > 0 } // the first cities, as a user sees them
        choose(page.v(R.id.spinnerProvinces), "Fars")
        choose(page.v(R.id.spinnerCities), "Shiraz")
        // Picking a main category lists its sub-categories; Restaurant and Cafe are picked, then
        // Restaurant is removed, leaving one selected.
        tap(page.v(R.id.recyclerViewFavorit), "Food and drink", R.id.layCategory)
        val subCategories = page.v<RecyclerView>(R.id.recyclerViewSubCategory)
        tap(subCategories, "Restaurant", R.id.layCategory)
        tap(subCategories, "Cafe", R.id.layCategory)
        val selected = page.v<RecyclerView>(R.id.recyclerViewSubCategorySelected)
        tap(selected, "Restaurant", R.id.rlClose)
        assertEquals(1, selected.adapter!!.itemCount)
        page.click(R.id.fabOk)
        started(MainActivity::class.java)
        // the finished login screen goes; its code page's countdown must not outlive its view
        login.pause().stop().destroy()
        // Three seconds of looper time let delayed work of the destroyed screen run.
        settle(3000)
        assertEquals("0", prefs.getIsLoggin())
        val stored = prefs.userModel!!
        assertEquals(listOf("3", "Fars", "301", "Shiraz"), listOf(stored.province_id, stored.province_name, stored.city_id, stored.city_name))
        assertEquals(listOf("12"), stored.favorite_categories!!.map { it.dataKey_id }) // kept for the profile's edit page
        // signIn returns the server's record of the user, checked against what the page sent.
        val server = TestBackend.signIn(phone)
        assertEquals(listOf("Nima", "Rahimi", "1", "1370", "301"), listOf(server.name, server.family, server.sex_id, server.birth_year, server.city_id))
        assertEquals(listOf("12"), server.favorite_categories!!.map { it.dataKey_id })
    }

    @Test
    fun aSendBeforeTheNewProvincesCitiesAreListedIsRefusedAndTheNextOneSendsTheCity() {
        val phone = "09125550010"
        val activity = login().get()
        typePhoneAndCode(activity, phone)
        waitFor { activity.page() is RegisterUserFragment }
        val page = activity.page()
        page.type(R.id.txtName, "Nima")
        page.type(R.id.txtFamily, "Rahimi")
        page.click(R.id.radioMan)
        choose(page.v(R.id.spinnerBirthdate), "1370")
        waitFor { (page.v<Spinner>(R.id.spinnerCities).adapter?.count ?: 0) > 0 }
        val pool = AnkoExecutor.executor
        val held = ArrayList<Runnable>()
        // Background tasks are held instead of run, so the cities of Fars come back but their
        // listing waits; Send must then refuse with "Pick a city".
        AnkoExecutor.executor = Executor { held.add(it) }
        try {
            choose(page.v(R.id.spinnerProvinces), "Fars")
            waitFor { held.isNotEmpty() } // the cities of Fars arrived, not listed yet
            page.click(R.id.fabOk)
            waitFor { ShadowToast.getTextOfLatestToast() == "Pick a city" }
        } finally {
            AnkoExecutor.executor = pool
        }
        // Running the held tasks lists the cities, so the next Send carries Shiraz, city 301.
        held.forEach { it.run() }
        choose(page.v(R.id.spinnerCities), "Shiraz")
        page.click(R.id.fabOk)
        started(MainActivity::class.java)
        assertEquals("301", TestBackend.signIn(phone).city_id)
    }

    @Test
    fun theSubCategoriesOfTheRegistrationPagePageAsTheirOwnListScrolls() {
        // checkStepRegister "1" opens the registration page directly.
        val page = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra("checkStepRegister", "1")).setup().get().page()
        val pageSize = Store::class.java.getDeclaredField("categoryPageSize").apply { isAccessible = true }
        // With a page size of 2, four sub-categories show that more than one page was loaded as
        // the list laid out; 12 is put back for the later tests.
        pageSize.setInt(TestBackend.stub.store(), 2)
        try {
            tap(page.v(R.id.recyclerViewFavorit), "Food and drink", R.id.layCategory)
            val subCategories = page.v<RecyclerView>(R.id.recyclerViewSubCategory)
            waitFor { subCategories.measure(0, 0); subCategories.layout(0, 0, 2000, 2000); subCategories.adapter?.itemCount == 4 }
        } finally {
            pageSize.setInt(TestBackend.stub.store(), 12)
        }
    }

    @Test
    fun aCategoryPickedAfterTheRegistrationPageWentReachesItNoMore() {
        settledLogin().pause().stop().destroy()
        // Sent after the registration screen is destroyed; the test passes if nothing throws.
        CategorySelectionObserver.getInstance().selectCategoryModel(CategoryModel().apply { id = "12"; name = "Cafe"; level = "4" })
        settle()
    }

    @Test
    fun aReturningUserTypesTheCodePicksACityAndMainOpens() {
        val phone = "09120000003" // a seeded user, nobody stored on the device yet
        val activity = login().get()
        typePhoneAndCode(activity, phone)
        waitFor { activity.page() is ChangeLocationFragment }
        // A returning user gets state "-2" and the location page instead of registration.
        assertEquals("-2", prefs.getIsLoggin())
        val page = activity.page()
        // as a user, wait for the screen to show the stored province's cities first
        waitFor { (page.v<Spinner>(R.id.spinnerCities).adapter?.count ?: 0) > 0 }
        choose(page.v(R.id.spinnerProvinces), "Fars")
        choose(page.v(R.id.spinnerCities), "Marvdasht")
        page.click(R.id.btnSend)
        started(MainActivity::class.java)
        assertEquals("0", prefs.getIsLoggin())
        val stored = prefs.userModel!!
        assertEquals(listOf("3", "Fars", "302", "Marvdasht"), listOf(stored.province_id, stored.province_name, stored.city_id, stored.city_name))
        assertEquals("302", TestBackend.signIn(phone).city_id)
    }

    @Test
    fun aReturningUserBackOnTheLocationPageKeepsTheShownProvinceAndCityAndTheirNames() {
        val user = TestBackend.signIn("09120000002")
        prefs.setIsLoggin("-2")
        // checkStepRegister "2" opens the location page; Send with no choice must store the
        // server's province and city names.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra("checkStepRegister", "2")).setup().get()
        val page = activity.page()
        waitFor { (page.v<Spinner>(R.id.spinnerCities).adapter?.count ?: 0) > 0 }
        page.click(R.id.btnSend)
        started(MainActivity::class.java)
        val stored = prefs.userModel!!
        assertEquals(listOf(user.province_name, user.city_name), listOf(stored.province_name, stored.city_name))
    }

    @Test
    fun aSendBeforeThePickedProvincesCitiesArriveSendsNoCityOfTheOldOne() {
        val phone = "09120000003" // a seeded returning user; aReturningUser... moves it to Fars
        val activity = login().get()
        typePhoneAndCode(activity, phone)
        waitFor { activity.page() is ChangeLocationFragment }
        val page = activity.page()
        waitFor { (page.v<Spinner>(R.id.spinnerCities).adapter?.count ?: 0) > 0 }
        val provinces = page.v<Spinner>(R.id.spinnerProvinces)
        val gilan = (0 until provinces.count).first { provinces.getItemAtPosition(it) == "Gilan" }
        provinces.setSelection(gilan)
        // The listener is called with a null view straight after setSelection, so Gilan's cities
        // have not come when Send is clicked.
        provinces.onItemSelectedListener!!.onItemSelected(provinces, null, gilan, 0)
        page.click(R.id.btnSend) // the cities of Gilan have not arrived
        waitFor { ShadowToast.getTextOfLatestToast() == "Pick a city" }
        choose(page.v(R.id.spinnerCities), "Bandar Anzali")
        page.click(R.id.btnSend)
        started(MainActivity::class.java)
        // 502 is Bandar Anzali's id, replacing the old province's city.
        assertEquals("502", TestBackend.signIn(phone).city_id)
    }

    @Test
    fun aNewViewOfTheLocationPageListsTheProvincesAgain() {
        val activity = login().get()
        val page = activity.supportFragmentManager.fragments.first { it is ChangeLocationFragment }
        waitFor { page.v<Spinner>(R.id.spinnerProvinces).count > 0 }
        // Detaching and attaching rebuilds the page's view, whose province spinner must fill
        // again.
        activity.supportFragmentManager.beginTransaction().detach(page).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(page).commitNow()
        waitFor { page.v<Spinner>(R.id.spinnerProvinces).count > 0 }
    }

    private val mains = ArrayList<ActivityController<MainActivity>>()

    // destroyed after the test, so their pages leave the channels they listen on
    private fun main(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { mains.add(it) }

    @Test
    fun logOutFromTheDrawerReturnsToTheIntro() {
        TestBackend.signIn("09125550005")
        // "1" is what the tour test leaves after the tour, so the dialog found below is the
        // log-out question.
        prefs.setShowView("1")
        val activity = main().get()
        activity.v<View>(R.id.rlMenu).performClick()
        // Index 6 of R.array.drawer is the log-out item.
        tap(activity.v(R.id.recyclerViewDrawer), app.resources.getStringArray(R.array.drawer)!![6], R.id.rlDrawer)
        question()!!.v<Button>(R.id.btnYes).performClick()
        val restart = started(SplashActivity::class.java)
        // Log-out clears the login state and user_code and sets showView to "0"; the restarted
        // splash then opens the intro.
        assertEquals(listOf("", "0", ""), listOf(prefs.getIsLoggin(), prefs.showView, prefs.userModel!!.user_code))
        Robolectric.buildActivity(SplashActivity::class.java, restart).setup()
        started(SplashPagesActivity::class.java)
    }

    /**
     * The tour's GuideView is added straight onto the window's decor view.
     */
    private fun guide(activity: Activity): GuideView? = (activity.window!!.decorView as ViewGroup).let { decor ->
        (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<GuideView>().firstOrNull()
    }

    @Test
    fun theTourStepsOverTheMainScreenAndNoSkipsIt() {
        TestBackend.signIn("09125550006")
        val declined = main()
        waitFor { question() != null }
        assertEquals(app.getString(R.string.support), question()!!.v<TextView>(R.id.txtTozihat).text)
        question()!!.v<Button>(R.id.btnNo).performClick()
        // No sets the tour step to 6 and adds no guide.
        assertEquals(6, DataHolder.showCaseStep)
        assertEquals(null, guide(declined.get()))
        declined.pause().stop().destroy()

        // showView "0" and step -2 bring the question back for a second main screen.
        prefs.setShowView("0")
        DataHolder.showCaseStep = -2
        val activity = main().get()
        waitFor { question() != null }
        question()!!.v<Button>(R.id.btnYes).performClick()
        activity.v<View>(R.id.rlSearch).performClick()
        // During the tour the search button selects page 4; each click on the guide moves on until
        // none is left.
        assertEquals(4, DataHolder.currentPagerSelect)
        val titles = ArrayList<String>()
        while (guide(activity) != null) {
            titles.add(((guide(activity)!!.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString())
            guide(activity)!!.performClick()
        }
        assertEquals(listOf("Menu", "Categories", "Home", "New place", "Search", "Around me", app.getString(R.string.profile)), titles)
        assertEquals(6, DataHolder.showCaseStep)
        // After the last of the seven steps showView is "1", and search selects page 2 again.
        assertEquals("1", prefs.showView)
        activity.v<View>(R.id.rlSearch).performClick()
        assertEquals(2, DataHolder.currentPagerSelect)
    }
}
