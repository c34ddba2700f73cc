/*
 * Tests the Home tab of MainActivity and its drawer under Robolectric on a tall w400dp-h1600dp
 * screen, where each list's rows are read from the RecyclerView's laid-out children. setUp signs
 * in, marks the tour as seen, clears the shared filter and the static CategoryItem.checkClicked,
 * grants location and seeds a position at 35.70,51.40. home() builds the activity and waits for 8
 * category rows and 7 drawer rows, top() reads the last fragment added, and settle() runs the
 * delayed steps before polling. Several tests hold the stub store's lock so that answers come only
 * after a screen is left, and they collect exceptions from the main thread's uncaught handler to
 * show that nothing is thrown.
 */
package ir.nordetor.biyab.Fragment.BottomNavigation

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.appyvet.materialrangebar.RangeBar
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import ir.nordetor.biyab.Activity.MainActivity
import ir.nordetor.biyab.Activity.ShowPlaceActivity
import ir.nordetor.biyab.Activity.SplashActivity
import ir.nordetor.biyab.Common.Tags
import ir.nordetor.biyab.Fragment.Category.ShowPlaceListCategoryFragment
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.ListItem.Category.CategoryItem
import ir.nordetor.biyab.Model.FilterModel
import ir.nordetor.biyab.Observer.FilterObserver
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.TestBackend
import ir.nordetor.biyab.Tools.DataHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The Home tab's jobs (slider, categories, places near me, filter, map) and the drawer's, as U1001 at 35.70,51.40. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * lateinit because some tests never call home(); tearDown checks isInitialized first.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * The order the category list must show them in; known() compares with this list in order.
     */
    private val cafes = listOf("Gol Rokh Cafe", "Hafez Cafe", "Rey Bazaar Cafe", "Sabzeh Meydan Cafe", "Naghsh-e Jahan Cafe")

    @Before
    fun setUp() {
        TestBackend.stub
        TestBackend.device()
        TestBackend.signIn("09120000001")
        // a returning user: the tour was offered before, so Home unlocks the tabs (check 6)
        BiyabSharedPreferencesHelper(app).setShowView("1")
        FilterObserver.getInstance().informObservers(FilterModel())
        // checkClicked is static state on CategoryItem, so it is cleared here to keep an earlier
        // test's tap from carrying into this one.
        CategoryItem.checkClicked.set(false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        location(on = true, fix = true)
    }

    @After
    fun tearDown() {
        if (::main.isInitialized) main.pause().stop().destroy()
    }

    /**
     * Switches GPS and network providers together; fix = false seeds a null last-known location,
     * leaving location on but with no position.
     */
    private fun location(on: Boolean, fix: Boolean) {
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, if (!fix) null else Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = 35.70; longitude = 51.40; time = System.currentTimeMillis() })
    }

    /** Lets delayed steps run (the 1.5 s wait for a fix, tap debounce), then waits for the condition. */
    private fun settle(until: () -> Boolean) {
        // 1600 ms covers the 1.5 s wait for a position with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        TestBackend.waitUntil(condition = until)
    }

    private fun home(): HomeFragment {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // single() fails if more than one HomeFragment is attached, for example one left from an
        // earlier activity.
        val home = main.get().supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        TestBackend.waitUntil { rows(home.requireView(), R.id.recyclerViewCategory).size == 8 && rows(home.requireView(), R.id.recyclerViewDrawer).size == 7 }
        return home
    }

    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Dialog.find(id: Int): T = findViewById<T>(id)!!

    /**
     * Casts the last fragment added; a different screen on top throws ClassCastException.
     */
    private inline fun <reified T : Fragment> top(): T = main.get().supportFragmentManager.fragments.last() as T

    private fun rows(root: View, list: Int = R.id.recyclerView): List<View> =
        root.find<RecyclerView>(list).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun text(row: View, id: Int = R.id.txtTitle) = row.find<TextView>(id).text.toString()

    private fun names(root: View, list: Int = R.id.recyclerView) = rows(root, list).map { text(it) }

    private fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * first throws NoSuchElementException if no row has that title, which makes a missing row fail
     * the test at once.
     */
    private fun tap(root: View, list: Int, name: String, target: Int) = click(rows(root, list).first { text(it) == name }.find(target))

    private fun drawer(home: HomeFragment, row: String) {
        home.requireView().find<View>(R.id.rlMenu).performClick()
        // Half a second for the drawer to open before its row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        tap(home.requireView(), R.id.recyclerViewDrawer, row, R.id.rlDrawer)
    }

    /** Opens a drawer row and leaves its screen by Back while its answer is on its way; returns the crashes. */
    private fun leftWhileLoading(home: HomeFragment, row: String): List<Throwable> {
        val crashes = ArrayList<Throwable>()
        // Exceptions thrown on this thread go to the list instead of ending the test, so the
        // caller can assert that none happened.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        synchronized(TestBackend.stub.store()) { // the stand-in answers once Back is done
            drawer(home, row)
            top<Fragment>().requireView().find<View>(R.id.rlBack).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)) // the screen fades out and its view goes
        }
        // About one second of sleeping and idling, for the held-back answers to arrive and their
        // callbacks to run on a screen that is gone.
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        // Removing the handler keeps later tests failing normally.
        Thread.currentThread().uncaughtExceptionHandler = null
        return crashes
    }

    /** Opens a category of the Home grid and waits for its places. */
    private fun cafes(home: HomeFragment): View {
        tap(home.requireView(), R.id.recyclerViewCategory, "Cafe", R.id.layCategory)
        val list = top<ShowPlaceListCategoryFragment>().requireView()
        // containsAll, because the category may list places beyond the known cafes.
        settle { names(list).containsAll(cafes) }
        return list
    }

    /**
     * Keeps list order and repeats, so a place listed twice or out of order makes the comparison
     * with cafes fail.
     */
    private fun known(list: View) = names(list).filter { it in cafes }

    /** Takes the screen's view down and makes it again, as a return to it from the back stack does. */
    private fun remake(screen: Fragment) = main.get().supportFragmentManager.run {
        // commitNow runs both steps at once, so requireView afterwards returns the rebuilt view.
        beginTransaction().detach(screen).commitNow()
        beginTransaction().attach(screen).commitNow()
    }

    /** What the block and the answers that come in the second after it throw on the main thread. */
    private fun crashes(block: () -> Unit): List<Throwable> {
        val crashes = ArrayList<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            block()
            repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        } catch (e: Throwable) {
            crashes.add(e)
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        return crashes
    }

    @Test
    fun slidesAdvanceAndATapListsThePlacesOfTheSlidesCategories() {
        val pager = home().requireView().find<ViewPager>(R.id.viewPager)
        // Three slides must load before the first one is tapped.
        TestBackend.waitUntil { pager.adapter?.count == 3 }
        // U1001 likes cafes, so the slide of restaurants and cafes comes first
        click(pager.getChildAt(0).find(R.id.imageView))
        val list = top<ShowPlaceListCategoryFragment>().requireView()
        // The tap opens the slide's categories as one list, with the names joined by a comma in
        // txtName.
        settle { names(list).take(3) == listOf("Gol Rokh Cafe", "Shandiz Restaurant", "Hafez Cafe") }
        assertEquals("Restaurant,Cafe", text(list, R.id.txtName))
        assertEquals("Food and drink", text(list, R.id.txtCategory))
        // This slide is an image without the play overlay; the 12 s wait below allows three of the
        // slider's 4 s steps.
        assertEquals(View.GONE, pager.getChildAt(0).find<View>(R.id.imgPlay).visibility)
        // every 4 s the slider moves on by itself
        TestBackend.waitUntil(12000) { pager.currentItem == 1 }
    }

    @Test
    fun aHomeLeftBeforeItsSlidesAndCategoriesAnswerThrowsNothing() {
        assertEquals(emptyList<Throwable>(), crashes {
            synchronized(TestBackend.stub.store()) {
                // The whole activity is built and destroyed while the stub's answers are held
                // back, so those answers arrive for a Home that is already gone.
                Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
            }
        })
    }

    @Test
    fun aHomeViewMadeAgainShowsEachSlideAndDrawerRowOnce() {
        val home = home()
        // After the view is rebuilt, the counts below must be 3 slides and 7 drawer rows, not
        // doubled by a second fill of the same lists.
        remake(home)
        val pager = home.requireView().find<ViewPager>(R.id.viewPager)
        TestBackend.waitUntil { pager.adapter != null && rows(home.requireView(), R.id.recyclerViewCategory).size == 8 }
        assertEquals(3, pager.adapter!!.count)
        assertEquals(7, home.requireView().find<RecyclerView>(R.id.recyclerViewDrawer).adapter!!.itemCount)
    }

    @Test
    fun theDrawerCloseOfBackReachesOnlyTheHomeShown() {
        home()
        // The first activity is destroyed before a second Home is built, so only one Home should
        // still be registered for the drawer message.
        main.pause().stop().destroy()
        home()
        // -10 on CloseDrawer must be handled by the Home shown without anything from the destroyed
        // activity throwing.
        IntObserver.getInstance(Tags.CloseDrawer).informObservers(-10) // what back sends with the drawer open
    }

    @Test
    fun aMainCategoryListsItsPlacesNearestFirstAndARowOpensThePlace() {
        val home = home()
        // Back while the list's first page is on its way (the stand-in answers once Back is done): no crash
        val crashes = ArrayList<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        synchronized(TestBackend.stub.store()) {
            tap(home.requireView(), R.id.recyclerViewCategory, "Cafe", R.id.layCategory)
            // 1.6 s lets the position be read and page 1 be requested before Back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)) // the fix is read and page 1 asked for
            top<ShowPlaceListCategoryFragment>().requireView().find<View>(R.id.rlBack).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)) // the list fades out and its view goes
        }
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
        val list = cafes(home)
        assertEquals("Cafe", text(list, R.id.txtName))
        assertEquals(cafes, known(list))
        val first = rows(list).first()
        assertEquals("Gol Rokh Cafe", text(first))
        // A short distance shows in metres and a longer one in kilometres with one decimal, as 310
        // m here and 1.6 km for Hafez Cafe below.
        assertEquals("310 m", text(first, R.id.txtDistance))
        assertEquals("Cafe,Bakery", text(first, R.id.txtCategory))
        assertTrue(text(first, R.id.txtAddress).isNotEmpty())
        assertEquals("1.6 km", text(rows(list).first { text(it) == "Hafez Cafe" }, R.id.txtDistance))
        first.performClick()
        // The place screen is started from the application's context, so it is read from the
        // application's shadow.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ShowPlaceActivity::class.java.name, opened.component!!.className)
        assertEquals("P1001", opened.getStringExtra("pelak"))
    }

    @Test
    fun aCategoryListLeftBeforeItsFixIsReadThrowsNothing() {
        val home = home()
        tap(home.requireView(), R.id.recyclerViewCategory, "Cafe", R.id.layCategory)
        // The broadcast starts a second read of the position that also waits, so two pending reads
        // outlive the screen.
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION)) // a second read waits too
        assertEquals(emptyList<Throwable>(), crashes {
            click(top<ShowPlaceListCategoryFragment>().requireView().find(R.id.rlBack))
            // Running 1.6 s after Back lets both waits for a position expire on the destroyed
            // screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        })
    }

    @Test
    fun aCategoryListMadeAgainListsEachPlaceOnce() {
        cafes(home())
        val screen = top<ShowPlaceListCategoryFragment>()
        remake(screen)
        settle { names(screen.requireView()).containsAll(cafes) }
        // After the view is rebuilt, each cafe must appear once and in the same order.
        assertEquals(cafes, known(screen.requireView()))
    }

    @Test
    fun moreListsAllCategoriesThenASubCategoryThenItsPlaces() {
        val home = home()
        click(home.requireView().find(R.id.llMore))
        var screen = top<Fragment>().requireView()
        settle { names(screen).size == 6 }
        // More lists the six main categories in the backend's order.
        assertEquals(listOf("Food and drink", "Health", "Culture", "Shopping", "Services", "Leisure"), names(screen))
        tap(screen, R.id.recyclerView, "Culture", R.id.layCategory)
        screen = top<Fragment>().requireView()
        settle { names(screen).size == 3 }
        // The sub-category screen titles itself with the main category it came from.
        assertEquals("Culture", text(screen))
        assertEquals(listOf("Museum", "Library", "Cinema"), names(screen))
        tap(screen, R.id.recyclerView, "Museum", R.id.layCategory)
        val list = top<ShowPlaceListCategoryFragment>().requireView()
        settle { names(list).contains("National Museum") }
        // The places list shows the main category, Culture, while it lists Museum's places.
        assertEquals("Culture", text(list, R.id.txtCategory))
        assertEquals("National Museum", names(list).first())
    }

    @Test
    fun categoryGridsMadeAgainListEachCategoryOnce() {
        click(home().requireView().find(R.id.llMore))
        var screen = top<Fragment>()
        settle { names(screen.requireView()).size == 6 }
        // Rebuilding each grid's view must not append its categories a second time.
        remake(screen)
        settle { names(screen.requireView()) == listOf("Food and drink", "Health", "Culture", "Shopping", "Services", "Leisure") }
        tap(screen.requireView(), R.id.recyclerView, "Culture", R.id.layCategory)
        screen = top()
        settle { names(screen.requireView()).size == 3 }
        remake(screen)
        settle { names(screen.requireView()) == listOf("Museum", "Library", "Cinema") }
    }

    @Test
    fun leavingASubCategoryBeforeItsPageAnswersThrowsNothing() {
        click(home().requireView().find(R.id.llMore))
        val screen = top<Fragment>().requireView()
        settle { names(screen).size == 6 }
        assertEquals(emptyList<Throwable>(), crashes {
            synchronized(TestBackend.stub.store()) {
                tap(screen, R.id.recyclerView, "Culture", R.id.layCategory)
                // Back is pressed while Culture's sub-category page is still held back.
                click(top<Fragment>().requireView().find(R.id.rlBack))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            }
        })
    }

    @Test
    fun withLocationOffTheListOffersTheSettingsAndLoadsOnceLocationIsOn() {
        location(on = false, fix = false)
        val home = home()
        tap(home.requireView(), R.id.recyclerViewCategory, "Cafe", R.id.layCategory)
        val list = top<ShowPlaceListCategoryFragment>().requireView()
        settle { list.find<View>(R.id.btnTurnOnGps).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, list.find<View>(R.id.img_no_gps).visibility)
        list.find<View>(R.id.btnTurnOnGps).performClick()
        // The turn-on button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        main.pause()
        location(on = true, fix = true)
        // Location is switched on while paused; resume is where the list must notice it and load.
        main.resume()
        settle { known(list) == cafes }
        assertEquals(View.GONE, list.find<View>(R.id.btnTurnOnGps).visibility)
    }

    @Test
    fun withoutAFixTheListOffersARetry() {
        location(on = true, fix = false)
        val home = home()
        tap(home.requireView(), R.id.recyclerViewCategory, "Cafe", R.id.layCategory)
        val list = top<ShowPlaceListCategoryFragment>().requireView()
        // the fragment's own dialog, before the other tabs' waits for a fix run out
        settle { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnAgain) != null }
        assertTrue(names(list).isEmpty())
        // A position is seeded before Again, so the retry reads it and loads the cafes.
        location(on = true, fix = true)
        ShadowDialog.getLatestDialog().find<Button>(R.id.btnAgain).performClick()
        settle { known(list) == cafes }
    }

    @Test
    fun theFilterKeepsPlacesWithinTheDistanceAndRatingBoundsAndCancelRestoresTheList() {
        val list = cafes(home())
        // Opens the filter from the list, sets distance in km and a rating range, confirms, and
        // waits for the narrowed list.
        fun filter(km: String, min: Float, max: Float, expected: List<String>) {
            click(list.find<View>(R.id.llFilter))
            val screen = top<Fragment>().requireView()
            // The category part of the filter is hidden because the list already belongs to one
            // category.
            assertEquals(View.GONE, screen.find<View>(R.id.layCategoryFilter).visibility)
            screen.find<EditText>(R.id.txtDistance).setText(km)
            screen.find<RangeBar>(R.id.rangeBarRate).setRangePinsByValue(min, max)
            screen.find<View>(R.id.fabOk).performClick()
            settle { known(list) == expected }
            // OK must return to the category list, not leave the filter screen on top.
            assertTrue(top<Fragment>() is ShowPlaceListCategoryFragment)
        }
        // 2 km and a rating of 4 or more: Hafez Cafe (1.6 km, 3.5) and the far cafes drop out
        filter("2", 4f, 5f, listOf("Gol Rokh Cafe"))
        // 13 km and a rating of at most 3: Gol Rokh (4.3) and Hafez (3.5) drop out
        filter("13", 0f, 3f, listOf("Rey Bazaar Cafe"))
        click(list.find<View>(R.id.llFilter))
        // Cancel clears both bounds, so all five cafes must come back.
        top<Fragment>().requireView().find<View>(R.id.fabCancel).performClick()
        settle { known(list) == cafes }
    }

    @Test
    fun theListOnAMapHasAMarkerAndACardPerPlaceAndACardOpensThePlace() {
        val list = cafes(home())
        click(list.find<View>(R.id.llShowOnMap))
        val screen = top<Fragment>()
        var map: GoogleMap? = null
        (screen.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // One marker per listed place, waited for because markers are added after the map is
        // ready.
        settle { map != null && map!!.markers.size == names(list).size }
        assertTrue(map!!.markers.map { it.title }.containsAll(cafes))
        val pager = screen.requireView().find<ViewPager>(R.id.viewPager)
        assertEquals(names(list).size, pager.adapter!!.count)
        map!!.performMarkerClick(map!!.markers.first { it.title == "Hafez Cafe" })
        // Tapping a marker moves the card pager to that place's position in the list.
        assertEquals(names(list).indexOf("Hafez Cafe"), pager.currentItem)
        map!!.performInfoWindowClick(map!!.markers.first { it.title == "Hafez Cafe" })
        // The info window opens the place whose pelak belongs to Hafez Cafe.
        assertEquals("P1019", shadowOf(app).nextStartedActivity.getStringExtra("pelak"))
        // The card is found among the pager's laid-out children by its title.
        val card = (0 until pager.childCount).map { pager.getChildAt(it) }.first { text(it) == "Gol Rokh Cafe" }
        assertEquals("310 m", text(card, R.id.txtDistance))
        card.performClick()
        assertEquals("P1001", shadowOf(app).nextStartedActivity.getStringExtra("pelak"))
    }

    @Test
    fun theListOnAMapMadeAgainPinsAndCardsItsPlaces() {
        val list = cafes(home())
        click(list.find<View>(R.id.llShowOnMap))
        val screen = top<Fragment>()
        // The map screen's view is rebuilt before its map is first read, so markers and cards must
        // come from the rebuilt view.
        remake(screen)
        var map: GoogleMap? = null
        (screen.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        settle { map != null && map!!.markers.size == names(list).size }
        assertEquals(names(list).size, screen.requireView().find<ViewPager>(R.id.viewPager).adapter!!.count)
    }

    @Test
    fun shareTheAppSendsTheDownloadLinkTheLaunchFound() {
        // Launching the splash screen fills DataHolder.downloadUrl before Home is opened.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        TestBackend.waitUntil { shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        splash.pause().stop().destroy()
        drawer(home(), "Share the app")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(DataHolder.downloadUrl.startsWith(TestBackend.stub.baseUrl()))
        assertTrue(DataHolder.downloadUrl.endsWith("biyab-1.0.apk"))
        // The shared text carries the link after its first line break.
        assertEquals(DataHolder.downloadUrl, share.getStringExtra(Intent.EXTRA_TEXT)!!.substringAfter("\n"))
    }

    @Test
    fun feedbackRefusesAnEmptyMessageAndSendsAWrittenOne() {
        drawer(home(), "Send feedback")
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertEquals("Sara Ahmadi", dialog.find<TextView>(R.id.txtUserName).text.toString())
        val message = dialog.find<EditText>(R.id.edtReport)
        dialog.find<View>(R.id.btnSend).performClick()
        // Sending with nothing typed must set an error on the field and send nothing.
        assertTrue(message.error?.isNotEmpty() == true)
        // nanoTime makes the message unique, so feedback stored by earlier runs cannot match it.
        val text = "Home test: please add opening hours " + System.nanoTime()
        message.setText(text)
        dialog.find<View>(R.id.btnSend).performClick()
        TestBackend.waitUntil { !dialog.isShowing }
        assertEquals("Thank you, your message was sent", ShadowToast.getTextOfLatestToast())
        val sent = TestBackend.stub.store().requests("feedback")
        // Exactly one stored request must carry this text and U1001.
        assertEquals(1, sent.count { it["message"].asString == text && it["user_code"].asString == "U1001" })
        // No stored feedback may be empty, which also covers the refused first send.
        assertFalse(sent.any { it["message"].asString.isEmpty() })
    }

    @Test
    fun checkingForAnUpdateByHandSaysTheAppIsCurrent() {
        drawer(home(), "Check for update")
        TestBackend.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnYes) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("You have the latest version", dialog.find<TextView>(R.id.txtTozihat).text.toString())
        // With no newer version, the Yes button is hidden and No only closes the dialog.
        assertEquals(View.GONE, dialog.find<View>(R.id.btnYes).visibility)
        dialog.find<View>(R.id.btnNo).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aThreePartVersionIsComparedPartByPart() {
        // 1.0.1 is above the 1.0 that the change log and the apk name carry; compared part by
        // part, 1 = 1, 0 = 0 and then the extra 1, so it must not count as older.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0.1"
        drawer(home(), "Check for update")
        TestBackend.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnYes) != null }
        assertEquals("You have the latest version", ShadowDialog.getLatestDialog().find<TextView>(R.id.txtTozihat).text.toString())
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().find<View>(R.id.btnYes).visibility)
    }

    @Test
    fun yesOnAnUpdateFoundByHandDownloadsTheNewApk() {
        // 0.95 is below 1.0, so Yes must be visible and start a download.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.95"
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        drawer(home(), "Check for update")
        TestBackend.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnYes)?.visibility == View.VISIBLE }
        ShadowDialog.getLatestDialog().find<View>(R.id.btnYes).performClick()
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        // The download request id is not fixed, so ids 0 to 2 are tried and the first request
        // found is checked.
        assertEquals(DataHolder.downloadUrl, shadowOf((0L..2L).firstNotNullOf { downloads.getRequest(it) }).uri.toString())
        assertTrue(DataHolder.downloadUrl.endsWith("biyab-1.0.apk"))
    }

    @Test
    fun aboutShowsTheAppsText() {
        val home = home()
        // The screen is first left while its answer is held back, and must throw nothing.
        assertEquals(emptyList<Throwable>(), leftWhileLoading(home, "About us"))
        drawer(home, "About us")
        val screen = top<Fragment>().requireView()
        TestBackend.waitUntil { shadowOf(screen.find<WebView>(R.id.webView)).lastLoadDataWithBaseURL != null }
        // The text is given to the WebView with loadDataWithBaseURL, read back through its shadow.
        assertTrue(shadowOf(screen.find<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("Biyab helps you find places near you"))
    }

    @Test
    fun theChangeLogListsEachVersionWithItsNotes() {
        val home = home()
        assertEquals(emptyList<Throwable>(), leftWhileLoading(home, "Recent changes"))
        drawer(home, "Recent changes")
        val changes = top<Fragment>()
        var screen = changes.requireView()
        TestBackend.waitUntil { rows(screen).size == 2 }
        assertEquals(listOf("1.0", "0.9"), rows(screen).map { text(it, R.id.txtVersion) })
        // The version date shows in the Solar Hijri calendar.
        assertEquals("1398/12/11", text(rows(screen)[0], R.id.txtUpdateDate))
        assertEquals(listOf("Register a new place in five steps", "Filter places by distance, rating and category", "Comments load page by page"),
            rows(rows(screen)[0]).map { text(it, R.id.txtDetailsChanged) })
        // a screen laid over the list in its place, then Back: the view is built again, with each version once
        main.get().supportFragmentManager.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        // The list's fragment is replaced and later shown again by popping the back stack, which
        // builds its view anew.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        main.get().supportFragmentManager.popBackStack()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        screen = changes.requireView()
        TestBackend.waitUntil { rows(screen).isNotEmpty() }
        // After the rebuild, each version must appear once, not twice.
        assertEquals(listOf("1.0", "0.9"), rows(screen).map { text(it, R.id.txtVersion) })
    }
}
