/*
 * Drives MainActivity under Robolectric through its Around Me and Search tabs and compares what
 * they show with names fetched directly from TestBackend's stub over HTTP for the same query.
 * setUp signs in, resets the shared filter and seeds a GPS position at 35.70,51.40 with location
 * enabled, and each test then opens a tab. Cards and rows are read by building and binding items
 * through the pager and recycler adapters, so items off screen are counted too. The main looper is
 * advanced by hand with idle(), and TestBackend.waitUntil polls while answers arrive.
 */
package ir.nordetor.biyab.Fragment.BottomNavigation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.appyvet.materialrangebar.RangeBar
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.JsonParser
import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import ir.nordetor.biyab.Activity.MainActivity
import ir.nordetor.biyab.Activity.ShowPlaceActivity
import ir.nordetor.biyab.Fragment.FilterFragment
import ir.nordetor.biyab.ListItem.Place.ListPlaceItem
import ir.nordetor.biyab.Model.FilterModel
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.Observer.FilterObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.TestBackend
import ir.nordetor.biyab.TestBackend.waitUntil
import ir.nordetor.biyab.Tools.DataHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import kotlin.reflect.KClass

/** Around me and search, from MainActivity's tabs against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AroundMeSearchTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(LocationManager::class.java)
    /**
     * Stays null until a test builds the activity, so tearDown skips it; the test that destroys
     * the activity itself sets it back to null to avoid a second destroy.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val activity get() = controller!!.get()

    @Before
    fun setUp() {
        TestBackend.device()
        TestBackend.signIn("09120000001")
        DataHolder.showCaseStep = 6 // a returning user: the showcase tour is over
        FilterObserver.getInstance().informObservers(FilterModel()) // no filter left from earlier
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // This position matches gps()'s 35.7,51.4, so stubNames(gps()) asks the backend about the
        // same spot the app asks about.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.70; longitude = 51.40; time = System.currentTimeMillis() })
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() {
        // Safe calls let tests that never built an activity, or already destroyed it, skip
        // teardown.
        controller?.pause()?.stop()?.destroy()
    }

    private fun open(tab: Int) {
        // setup() takes the activity through create, start, resume and visible; the tab click then
        // posts work that idle(0) runs.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.findViewById<View>(tab)!!.performClick()
        idle(0)
    }

    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    /**
     * Takes the last fragment of that type, so after a screen has been opened twice the newest
     * instance is read; requireView throws if that fragment has no view.
     */
    private fun root(type: KClass<out Fragment>) = activity.supportFragmentManager.fragments.last { type.isInstance(it) }.requireView()
    private val aroundMe get() = root(AroundMeFragment::class)
    private val search get() = root(SearchFragment::class)
    private val filter get() = root(FilterFragment::class)

    /**
     * Advances the paused main looper's clock by ms and runs every task due by then; idle(0) runs
     * only what is already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The names the stand-in answers for the query, page after page, in its order. */
    private fun stubNames(query: String): List<String> {
        val names = mutableListOf<String>()
        // A page whose data is JSON null ends the list; 20 is the most pages read.
        for (page in 1..20) {
            // The request goes straight to the stub's base URL with the app's client name,
            // bypassing the app, so the result is the reference the screens are compared with.
            val answer = JsonParser.parseString(URL(TestBackend.stub.baseUrl() +
                "Collections/Nearby?client_name=BiyabApp&page=$page&$query").readText()).asJsonObject
            if (answer["data"].isJsonNull) break
            answer["data"].asJsonObject["records"].asJsonArray.forEach { names += it.asJsonObject["name"].asString }
        }
        return names
    }

    /**
     * URLEncoder turns the comma into %2C and a space into +, so gps(", ") gives
     * "gps=35.7%2C+51.4" and gps() gives "gps=35.7%2C51.4".
     */
    private fun gps(separator: String = ",") = "gps=" + URLEncoder.encode("35.7$separator" + "51.4", "UTF-8")

    /**
     * The map arrives through a callback posted to the main looper; idle(0) runs that callback,
     * and map!! throws if the map was not ready by then.
     */
    private fun map(): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.fragments.first { it is AroundMeFragment }.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle(0)
        return map!!
    }

    private val pager get() = aroundMe.v<ViewPager>(R.id.viewPager)

    /** The card the pager shows at a position, as its adapter builds it. */
    private fun card(position: Int): View = pager.adapter!!.instantiateItem(FrameLayout(activity), position) as View

    /**
     * Counts 0 while the pager has no adapter, so waitUntil can poll before the first page
     * arrives.
     */
    private fun cardNames() = (0 until (pager.adapter?.count ?: 0)).map { card(it).findViewById<TextView>(R.id.txtTitle)!!.text.toString() }

    /**
     * Each position gets a freshly created and bound holder instead of a laid-out child, so rows
     * beyond the visible area are included; with no adapter the list is empty.
     */
    private fun rows(): List<View> {
        val list = search.v<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    private fun rowNames() = rows().map { it.findViewById<TextView>(R.id.txtTitle)!!.text.toString() }

    /** The place screen the last tap opened. */
    private fun opened(): Intent = shadowOf(activity).nextStartedActivity.also {
        assertEquals(ShowPlaceActivity::class.java.name, it.component!!.className)
    }

    @Test
    fun aroundMeShowsNearbyPlacesAsMarkersAndCardsPageByPage() {
        open(R.id.rlAroundMe)
        // The query uses the comma-and-space form of the position, the same form as the
        // hand-encoded query further down.
        val all = stubNames(gps(", "))
        // A page holds 10 places, so the first answer gives exactly 10 cards.
        waitUntil { cardNames().size == 10 }
        val map = map()
        // 0.05 degrees of tolerance around the seeded 35.70.
        assertEquals(35.70, map.cameraPosition.target.latitude, 0.05)
        assertEquals(all.take(10), cardNames())
        assertEquals(all.take(10).toSet(), map.markers.map { it.title }.toSet())
        assertEquals("Gol Rokh Cafe", cardNames()[0])
        // the pager is turned around, so each card is turned back to read normally
        assertEquals(180f, card(0).rotationY)
        // nearing the end of the cards brings the next page, until the last one
        while (cardNames().size < all.size) {
            val size = cardNames().size
            // Moving to five cards from the end requests the next page; with 10 cards that is item
            // 5, and the wait needs more than 10 cards.
            pager.currentItem = size - 5
            waitUntil { cardNames().size > size }
        }
        assertEquals(all, cardNames())
        pager.currentItem = all.size - 5 // asks past the last page: the stand-in answers null
        // Twenty 50 ms sleeps with idles give an extra request about a second to answer; the
        // markers must then still be exactly the loaded places.
        repeat(20) { Thread.sleep(50); idle(0) }
        assertEquals(all.toSet(), map.markers.map { it.title }.toSet())
        // a card opens its place; so does a marker's info window
        card(0).performClick()
        assertEquals("P1001", opened().getStringExtra("pelak"))
        map.performInfoWindowClick(map.markers.first { it.title == "Shandiz Restaurant" })
        assertEquals("P1002", opened().getStringExtra("pelak"))
        // my location reloads the nearest places around where the user is now
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.594; longitude = 51.435; time = System.currentTimeMillis() })
        // The moved position was seeded just before this, so the reload must use 35.594,51.435
        // rather than the first position.
        aroundMe.v<View>(R.id.rlMyLocation).performClick()
        val rey = stubNames("gps=35.594%2C+51.435").take(10)
        assertEquals("Rey Bazaar Cafe", rey[0])
        waitUntil { cardNames() == rey }
        // only the new fix's places are pinned, and its list pages on
        assertEquals(rey.toSet(), map.markers.map { it.title }.toSet())
        // Item 5 of the new 10 cards must request a second page for the new position.
        pager.currentItem = 5
        waitUntil { cardNames().size > rey.size }
    }

    @Test
    fun aroundMeAsksToTurnLocationOnAndGoesOnOnceItIs() {
        // With GPS off, the tab shows the turn-on button instead of loading.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        open(R.id.rlAroundMe)
        val button = aroundMe.v<View>(R.id.btnTurnOnGps)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The result is RESULT_CANCELED, yet loading must go on, because the provider is already
        // on when the screen returns.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        waitUntil { cardNames().size == 10 }
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun aFilterSetAndCancelledWithLocationOffWaitsForTheFix() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        open(R.id.rlAroundMe)
        // The filter is applied with OK and then with Cancel while location is off; neither may
        // use up or block the load that waits for a position.
        for (button in listOf(R.id.fabOk, R.id.fabCancel)) {
            aroundMe.v<View>(R.id.rlFilter).performClick()
            idle(0)
            filter.v<View>(button).performClick()
            repeat(20) { Thread.sleep(50); idle(0) } // time for an answer, had a request gone
        }
        // Once location comes on through the settings screen, the first page must still arrive
        // after both filter actions.
        aroundMe.v<View>(R.id.btnTurnOnGps).performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        waitUntil { cardNames().size == 10 }
    }

    @Test
    fun aFiltersBoundsNarrowThePlacesAndCancelRestoresThem() {
        open(R.id.rlAroundMe)
        waitUntil { cardNames().size == 10 }
        val unfiltered = cardNames()
        // Selecting card 9 checks that the filtered reload replaces a selection on a pin that may
        // no longer exist.
        pager.currentItem = 9 // the farthest card's pin is the selected one
        aroundMe.v<View>(R.id.rlFilter).performClick()
        idle(0)
        filter.v<SeekBar>(R.id.seekBarDistance).progress = 1 // 2 km
        filter.v<RangeBar>(R.id.rangeBarRate).setRangePinsByValue(4f, 5f)
        // The reference query spells out every filter parameter the request carries, leaving the
        // unset ones empty.
        val filtered = stubNames(gps() + "&distance=2000&rate_min=4&rate_max=5&category_id=&collection_name=&avatar_size=medium")
        filter.v<View>(R.id.fabOk).performClick()
        // Both checks are needed, because the old unfiltered cards are still non-empty while the
        // new answer is on its way.
        waitUntil { cardNames().isNotEmpty() && cardNames() != unfiltered }
        assertEquals(filtered.take(10), cardNames())
        // Markers must match the filtered cards, not keep pins from before the filter.
        assertEquals(cardNames().toSet(), map().markers.map { it.title }.toSet())
        // both bounds reached the request: the stand-in answers either one alone otherwise
        assertNotEquals(stubNames(gps() + "&distance=2000").take(10), cardNames())
        assertNotEquals(stubNames(gps() + "&rate_min=4&rate_max=5").take(10), cardNames())
        // cancel brings the unfiltered places back
        aroundMe.v<View>(R.id.rlFilter).performClick()
        idle(0)
        filter.v<View>(R.id.fabCancel).performClick()
        waitUntil { cardNames() == unfiltered }
    }

    @Test
    fun typedSearchListsMatchingPlacesPagedWithoutDuplicatesAndOpensOne() {
        open(R.id.rlSearch)
        // The comma in the query checks that the search text is URL-encoded, as
        // collection_name=St%2C below.
        search.v<TextView>(R.id.edtSearch).text = "St,"
        idle(3000) // the screen waits for a fix
        val expected = stubNames(gps() + "&collection_name=St%2C&distance=&category_id=&rate_min=&rate_max=&avatar_size=medium")
        // More than 10 matches means a second page exists for the scroll to fetch.
        assertTrue(expected.size > 10)
        waitUntil { rowNames().size == 10 }
        // scrolling to the end of the list brings the next page
        search.v<RecyclerView>(R.id.recyclerView).scrollToPosition(9)
        idle(100)
        waitUntil { rowNames() == expected }
        rows()[1].performClick()
        // A row opens the place screen with the row's name in the "name" extra.
        assertEquals(expected[1], opened().getStringExtra("name"))
    }

    @Test
    fun twoLettersSearchNothingAndAThirdSearches() {
        open(R.id.rlSearch)
        // Two letters must not send a request; the empty list after the wait shows that none was
        // answered.
        search.v<TextView>(R.id.edtSearch).text = "Ca"
        idle(3000)
        repeat(20) { Thread.sleep(50); idle(0) } // time for an answer, had a request gone
        assertEquals(emptyList<String>(), rowNames())
        search.v<TextView>(R.id.edtSearch).text = "Caf"
        idle(3000)
        waitUntil { rowNames().isNotEmpty() }
    }

    @Test
    fun aPlaceRowWithAnEmptyPictureListShows() {
        open(R.id.rlSearch)
        // Binds one ListPlaceItem with an empty picture list directly into the search list;
        // binding it must still show its title.
        RecyclerViewDataItemAdapter.initializeLinearRecyclerView(search.v(R.id.recyclerView),
            mutableListOf(ListPlaceItem(PlaceModel().apply { name = "Sangak Bakery"; url_pictures = emptyList() })))
        assertEquals(listOf("Sangak Bakery"), rowNames())
    }

    @Test
    fun aFixTakenBeforeTheSearchPageShowsLeavesTypingSearching() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION)) // every tab looks for a fix again
        idle(3000)
        activity.findViewById<View>(R.id.rlSearch)!!.performClick()
        idle(0)
        // The position was read while the search page was not yet shown, and typing must still
        // search.
        search.v<TextView>(R.id.edtSearch).text = "Caf"
        idle(3000)
        waitUntil { rowNames().isNotEmpty() }
    }

    @Test
    fun leavingWhileTheSearchWaitsForAFixThrowsNothing() {
        open(R.id.rlSearch)
        idle(3000) // the lookups other tabs start with the app are done
        search.v<TextView>(R.id.edtSearch).text = "Caf" // each change waits 3 s for a fix
        search.v<TextView>(R.id.edtSearch).text = "Cafe"
        // The activity is destroyed while the typed changes are still waiting for a position.
        controller!!.pause().stop().destroy()
        controller = null
        // Runs the pending delayed work after the destroy; the test passes only if none of it
        // throws.
        idle(3000)
    }

    @Test
    fun spokenSearchFillsTheFieldAndSearches() {
        open(R.id.rlSearch)
        search.v<View>(R.id.rlSearchVoice).performClick()
        val speech = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.action)
        // The voice search must start its recognizer with request code 10.
        assertEquals(10, speech.requestCode)
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Museum")))
        assertEquals("Museum", search.v<TextView>(R.id.edtSearch).text.toString())
        idle(3000)
        // The spoken word must be searched in the order the backend returns the museums.
        waitUntil { rowNames() == listOf("National Museum", "Chehel Sotoun Museum") }
    }
}
