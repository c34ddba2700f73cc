/*
 * Drives ShowPlaceActivity and VideoPlayerActivity end to end under Robolectric against the
 * TestBackend stub, with a device registered and a user signed in before each test. It covers
 * place details, comments, rating, reports, contact dialogs, routing, sharing, media and cleanup
 * when a screen is destroyed. Helpers open a place with its pelak and name extras and wait for it
 * to load. They find views under an activity, dialog or view, and click with the main looper idled
 * so posted work has run before any assertion. Some tests read back what the stub recorded, such
 * as report requests, or what shared state in DataHolder and Beeyab.fragmentManagerV4 holds after
 * the screen acts.
 */
package ir.nordetor.biyab.Activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Fragment.EditPlaceFragment
import ir.nordetor.biyab.Fragment.SendReportPlaceFragment
import ir.nordetor.biyab.Fragment.ShowImageFragment
import ir.nordetor.biyab.Model.DataComboboxModel
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.TestBackend
import ir.nordetor.biyab.TestBackend.waitUntil
import ir.nordetor.biyab.Tools.DataHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ShowPlaceActivityTest {
    @Before
    fun setUp() {
        // The stub property is read only for what its first access sets up, before device() and
        // signIn run against it.
        TestBackend.stub
        TestBackend.device()
        TestBackend.signIn("09120000003")
    }

    /** Opens the place as its rows do, with the pelak and name extras, and waits for it to load. */
    private fun open(pelak: String, name: String): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ShowPlaceActivity::class.java)
            .putExtra("pelak", pelak).putExtra("name", name)
        val screen = Robolectric.buildActivity(ShowPlaceActivity::class.java, intent).setup().get()
        // The address text stays empty until the place data has been shown, so a non-empty address
        // marks the end of loading; waitUntil polls until then.
        waitUntil { text(screen, R.id.txtAddress).isNotEmpty() }
        return screen
    }

    private fun text(root: Any, id: Int) = view<TextView>(root, id).text.toString()

    /**
     * Activity, Dialog and View each declare their own findViewById, so the root's type picks the
     * call; the trailing !! turns a missing id into an immediate failure.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> view(root: Any, id: Int): T = when (root) {
        is Activity -> root.findViewById<T>(id)
        is Dialog -> root.findViewById<T>(id)
        else -> (root as View).findViewById<T>(id)
    }!!

    /**
     * Idling the main looper runs the work the click posted, such as dialogs, fragment
     * transactions and toasts, before the caller asserts.
     */
    private fun click(root: Any, id: Int) {
        view<View>(root, id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the children the RecyclerView has laid out are returned, not every adapter item.
     */
    private fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * A star counts as lit when its background was created from rating_bar_orange; an average of 4
     * gives 4.
     */
    private fun litStars(screen: Activity) = listOf(R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5)
        .count { shadowOf(view<View>(screen, it).background).createdFromResId == R.drawable.rating_bar_orange }

    /**
     * getMapAsync hands the map over through a callback, so the helper waits until the callback
     * has stored it.
     */
    private fun map(screen: Activity): GoogleMap {
        var map: GoogleMap? = null
        ((screen as ShowPlaceActivity).supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map != null }
        return map!!
    }

    private fun comments(screen: Activity) =
        rows(view(screen, R.id.recyclerViewComment)).map { text(it, R.id.txtCommnet) }

    @Test
    fun showsThePlaceWithItsCategoriesSliderMarkerAndStars() {
        val screen = open("P1001", "Gol Rokh Cafe")
        assertEquals("Gol Rokh Cafe", text(screen, R.id.txtTitle))
        assertEquals("Enghelab St, No 12", text(screen, R.id.txtAddress))
        assertEquals("Cafe , Bakery", text(screen, R.id.txtCategory))
        assertEquals(2, view<ViewPager>(screen, R.id.viewPager).adapter!!.count)
        val marker = map(screen).markers.single().position
        assertEquals(35.7012, marker.latitude, 1e-6)
        assertEquals(51.4031, marker.longitude, 1e-6)
        assertEquals("3", text(screen, R.id.numVote))
        assertEquals(4, litStars(screen))
        // Opening the place also leaves its pelak in the shared DataHolder.editPlaceModel.
        assertEquals("P1001", DataHolder.editPlaceModel.pelak)
    }

    @Test
    fun readsEveryPageOfCommentsWithJalaliDates() {
        val screen = open("P1001", "Gol Rokh Cafe")
        // Rows can show before every comment is loaded, so the test waits for all 12 before
        // reading the first and last.
        waitUntil { comments(screen).size == 12 }
        val list = rows(view(screen, R.id.recyclerViewComment))
        assertEquals("Best place on the street.", text(list.first(), R.id.txtCommnet))
        assertEquals("Maryam Hosseini", text(list.first(), R.id.txtUserName))
        // The date is shown as a Jalali year/month/day.
        assertEquals("1398/11/23", text(list.first(), R.id.txtDate))
        assertEquals("Great coffee and a quiet corner.", text(list.last(), R.id.txtCommnet))
    }

    @Test
    fun postsACommentAndReloadsTheList() {
        val screen = open("P1002", "Shandiz Restaurant")
        waitUntil { comments(screen).isNotEmpty() }
        view<AppCompatEditText>(screen, R.id.edtMessage).setText("Kebab was hot today.")
        click(screen, R.id.rlSend)
        // After the post, the reloaded list has the new comment first, the input is cleared and
        // the older comments are still listed.
        waitUntil { comments(screen).firstOrNull() == "Kebab was hot today." }
        assertEquals("Your comment was saved", ShadowToast.getTextOfLatestToast())
        assertEquals("", text(screen, R.id.edtMessage))
        assertTrue(comments(screen).containsAll(listOf("Tasty kebab.", "Too expensive for me.")))
    }

    @Test
    fun ratingDrawsTheNewAverageAndIgnoresTheMapPoint() {
        val screen = open("P1002", "Shandiz Restaurant")
        // numVote is the count of ratings, four here, while the stars show their average: 4, 4, 3
        // and 5 give 16 / 4 = 4.
        assertEquals("4", text(screen, R.id.numVote))
        assertEquals(4, litStars(screen))
        // the full map of the edit screen sends 6 on "setPoint" when it closes: no vote
        IntObserver.getInstance("setPoint").informObservers(6)
        assertEquals("4", text(screen, R.id.numVote))
        assertEquals(4, litStars(screen))
        // llVote opens a rating dialog for the signed-in user, star1 picks a rating of 1, and
        // btnSend sends it and closes the dialog.
        click(screen, R.id.llVote)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Maryam Hosseini", text(dialog, R.id.txtUserName))
        click(dialog, R.id.star1)
        click(dialog, R.id.btnSend)
        waitUntil { !dialog.isShowing }
        assertEquals("Thank you for rating", ShadowToast.getTextOfLatestToast())
        // ratings 4, 4, 3, 5 and now 1: the average is 3.4
        assertEquals("5", text(screen, R.id.numVote))
        assertEquals(3, litStars(screen))
    }

    @Test
    fun reportsAProblemAndASecondVisitSendsItsOwnChoice() {
        // the main screen's tabs take generated view ids before a place is opened
        View.generateViewId()
        val screen = open("P1002", "Shandiz Restaurant")
        // Each pair is a reason id and its text; running twice shows the second report sends its
        // own choice, not one left over from the first.
        for ((reason, words) in listOf(3 to "Number rings nowhere.", 2 to "Shut since spring.")) {
            click(screen, R.id.rlReport)
            val report = Beeyab.fragmentManagerV4.fragments.filterIsInstance<SendReportPlaceFragment>().single().requireView()
            val group = view<RadioGroup>(report, R.id.radioGroup1)
            // The reason options are filled in after the fragment opens, so the test waits for all
            // five.
            waitUntil { group.childCount == 5 }
            // Index 2 is the option that reason 3 selects, since the chosen child is at reason -
            // 1.
            assertEquals("The phone number is wrong", (group.getChildAt(2) as TextView).text.toString())
            // For reason 3 this first checks child 3, then child 2; for reason 2, child 2 then
            // child 1, so only the last check may be sent.
            group.check(group.getChildAt(reason % 5).id) // a first choice, then changed
            group.check(group.getChildAt(reason - 1).id)
            view<AppCompatEditText>(report, R.id.edtReport).setText(words)
            // Counting earlier report requests lets the wait detect exactly one new one.
            val before = TestBackend.stub.store().requests("report").size
            click(report, R.id.btnSend)
            // An empty back stack means the report fragment was popped after sending.
            waitUntil { TestBackend.stub.store().requests("report").size == before + 1 && Beeyab.fragmentManagerV4.backStackEntryCount == 0 }
            val sent = TestBackend.stub.store().requests("report").last()
            // suggest_id must equal the reason, the id of the option checked last.
            assertEquals("$reason", sent["suggest_id"].asString)
            assertEquals(words, sent["description"].asString)
            assertEquals("Thank you, your report was sent", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aReportListsEveryReasonTheServerGives() {
        // Takes a generated view id before opening the place, as the report test does.
        View.generateViewId()
        val screen = open("P1002", "Shandiz Restaurant")
        click(screen, R.id.rlReport)
        val report = Beeyab.fragmentManagerV4.fragments.filterIsInstance<SendReportPlaceFragment>().single()
        val group = view<RadioGroup>(report.requireView(), R.id.radioGroup1)
        waitUntil { group.childCount == 5 }
        // the answer of a server with six reasons
        report.getResponseCombobox((1..6).map { DataComboboxModel().apply { id = "$it"; name = "Reason $it" } }.toMutableList())
        // The six reasons from the answer follow the five existing options, at indices 5 to 10 and
        // in order, with none dropped.
        assertEquals((1..6).map { "Reason $it" }, (5 until group.childCount).map { (group.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun callsAChosenNumberAndListsSocialLinks() {
        val screen = open("P1001", "Gol Rokh Cafe")
        click(screen, R.id.rlCall)
        val phones = rows(view(ShadowDialog.getLatestDialog(), R.id.recyclerView))
        assertEquals(listOf("02188100000", "09123000000"), phones.map { text(it, R.id.link) })
        // Clicking the second row dials that number as a tel: URI.
        phones[1].performClick()
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:09123000000", dial.dataString)
        click(screen, R.id.rlContact)
        val links = rows(view(ShadowDialog.getLatestDialog(), R.id.recyclerView))
        assertEquals(listOf("Instagram", "Telegram"), links.map { text(it, R.id.name) })
        assertEquals("https://t.me/golrokhcafe", text(links[1], R.id.link))
        // the link opens the address
        val link = view<TextView>(links[1], R.id.link)
        (link.text as Spanned).getSpans(0, link.length(), URLSpan::class.java).single().onClick(link)
        val web = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://t.me/golrokhcafe", web.dataString)

        // P1003 has one slide and no social links, so rlContact shows a toast instead of a dialog.
        val bakery = open("P1003", "Sangak Bakery")
        assertEquals(1, view<ViewPager>(bakery, R.id.viewPager).adapter!!.count)
        click(bakery, R.id.rlContact)
        assertEquals("This place has no social network links.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun routesToThePlaceAndSharesIt() {
        val screen = open("P1001", "Gol Rokh Cafe")
        click(screen, R.id.rlRouting)
        val route = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, route.action)
        // The geo URI gives the point both as the location and as the query.
        assertEquals("geo:35.7012,51.4031?q=35.7012,51.4031", route.dataString)
        click(screen, R.id.rlShare)
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent in EXTRA_INTENT, whose text must carry the name, the
        // address and a maps link at zoom 16.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Gol Rokh Cafe") && text.contains("Enghelab St, No 12") &&
            text.contains("https://maps.google.com/maps?q=35.7012,51.4031&ll=35.7012,51.4031&z=16"))
    }

    @Test
    fun routingAndSharingWaitForAPlaceWithAPoint() {
        // no such place: nothing loads, so there is no point to route to or share
        val intent = Intent(RuntimeEnvironment.getApplication(), ShowPlaceActivity::class.java)
            .putExtra("pelak", "P9999").putExtra("name", "Gone Cafe")
        val screen = Robolectric.buildActivity(ShowPlaceActivity::class.java, intent).setup().get()
        click(screen, R.id.rlRouting)
        click(screen, R.id.rlShare)
        // Neither click starts an activity while no place has loaded.
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun aClosedPlaceNoLongerFollowsEdits() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ShowPlaceActivity::class.java)
            .putExtra("pelak", "P1001").putExtra("name", "Gol Rokh Cafe")
        val controller = Robolectric.buildActivity(ShowPlaceActivity::class.java, intent).setup()
        waitUntil { text(controller.get(), R.id.txtAddress).isNotEmpty() }
        // Destroying the screen must remove exactly one observer from DataHolder.editPlace, its
        // own.
        val following = DataHolder.editPlace!!.observersCount
        controller.pause().stop().destroy()
        assertEquals(following - 1, DataHolder.editPlace!!.observersCount)
    }

    /**
     * The player intent's url points at a file on the stub server.
     */
    private fun remoteVideo() = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
        .putExtra("check", "0").putExtra("state", "0").putExtra("url", TestBackend.stub.baseUrl() + "Files/9/clip.mp4")

    @Test
    fun aVideoClosedByBackStartsNoNewPlayer() {
        val video = Robolectric.buildActivity(VideoPlayerActivity::class.java, remoteVideo()).setup().get()
        val view = video.findViewById<SimpleExoPlayerView>(R.id.videoView)!!
        val exo = view.player!!
        // The back press releases the player; the later disabled callback must not create a new
        // one, so the view keeps the same released instance.
        video.onBackPressed()
        // the released player's renderer reports that it was disabled
        exo.videoDebugListener?.onVideoDisabled(DecoderCounters())
        assertTrue(exo.isReleased && view.player === exo)
    }

    @Test
    fun aVideoClosedWithoutBackReleasesItsPlayer() {
        // e.g. by rotation
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, remoteVideo()).setup()
        val exo = controller.get().findViewById<SimpleExoPlayerView>(R.id.videoView)!!.player!!
        // Destroying without a back press must still release the player.
        controller.pause().stop().destroy()
        assertTrue(exo.isReleased)
    }

    @Test
    fun playsAVideoAndShowsAPhotoFullScreen() {
        // Uploading a video first gives P1004 its second slide.
        upload("P1004", "clip.mp4")
        val screen = open("P1004", "Burger Station")
        val pager = view<ViewPager>(screen, R.id.viewPager)
        assertEquals(2, pager.adapter!!.count)
        // Moving to the second slide and idling lets the pager build that page; exactly one page
        // shows a visible play icon.
        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        val play = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<View>(R.id.imgPlay)!! }
            .single { it.visibility == View.VISIBLE }
        play.performClick()
        val video = shadowOf(screen).nextStartedActivity
        assertTrue(video.getStringExtra("url")!!.endsWith("/clip.mp4"))
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, video).setup().get()
        val exo = player.findViewById<SimpleExoPlayerView>(R.id.videoView)!!.player!!
        // The player's media source uses the same url and starts playing on its own, and the
        // delete button stays hidden.
        assertEquals(video.getStringExtra("url"), (exo.mediaSource as ExtractorMediaSource).uri.toString())
        assertTrue(exo.playWhenReady)
        assertEquals(View.GONE, player.findViewById<View>(R.id.rlDelete)!!.visibility)

        // rlEdit opens EditPlaceFragment; clicking its first media row opens ShowImageFragment and
        // stores that media's link in DataHolder.uploadMedia.
        click(screen, R.id.rlEdit)
        val edit = Beeyab.fragmentManagerV4.fragments.filterIsInstance<EditPlaceFragment>().single().requireView()
        val media = view<RecyclerView>(edit, R.id.recyclerViewListImage)
        waitUntil { media.childCount > 0 }
        click(media.getChildAt(0), R.id.rlMedia)
        val photo = Beeyab.fragmentManagerV4.fragments.filterIsInstance<ShowImageFragment>().single()
        assertTrue(photo.isVisible && DataHolder.uploadMedia.link.endsWith("/place-4.png"))
    }

    /** Adds a file to a place the way the edit screen uploads it (multipart, field files[]). */
    private fun upload(pelak: String, name: String) {
        // Posts to the place's Collections/<pelak>/RequestUploads path on the stub server.
        val connection = URL(TestBackend.stub.baseUrl() + "Collections/$pelak/RequestUploads").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // The boundary xyz must match the --xyz delimiters in the body, which ends with the
        // closing --xyz-- line.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz")
        connection.outputStream.use {
            it.write("--xyz\r\nContent-Disposition: form-data; name=\"files[]\"; filename=\"$name\"\r\nContent-Type: video/mp4\r\n\r\nvideo\r\n--xyz--\r\n".toByteArray())
        }
        // A failed upload stops the test here instead of later at the slide count.
        assertEquals(200, connection.responseCode)
    }
}
