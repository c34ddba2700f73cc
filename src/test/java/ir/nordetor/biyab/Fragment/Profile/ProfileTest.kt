/*
 * Robolectric tests that drive the profile tab of MainActivity and its edit, photo and list
 * screens against a stub HTTP backend reached through TestBackend. Each test starts from setUp,
 * which prepares the device, signs in the current phone and opens the profile tab, and tearDown
 * runs the activity controller through the rest of its lifecycle. rows, stubJson and stubNames
 * read the UI and the backend side by side, so a test can compare what a list shows with what the
 * backend answers. Asynchronous requests are awaited with waitUntil and idle on the paused main
 * looper. A test that needs another user destroys the controller, changes phone and calls
 * openProfile before anything else.
 */
package ir.nordetor.biyab.Fragment.Profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import ir.nordetor.biyab.Activity.LoginActivity
import ir.nordetor.biyab.Activity.MainActivity
import ir.nordetor.biyab.Activity.ShowPlaceActivity
import ir.nordetor.biyab.Date.Date
import ir.nordetor.biyab.Fragment.BottomNavigation.ProfileFragment
import ir.nordetor.biyab.Fragment.EditProfileFragment
import ir.nordetor.biyab.Fragment.Login.RegisterUserFragment
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Model.CommentModel
import ir.nordetor.biyab.Model.UserModel
import ir.nordetor.biyab.R
import ir.nordetor.biyab.TestBackend
import ir.nordetor.biyab.TestBackend.waitUntil
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.CommentRequest
import ir.nordetor.biyab.UiWebServiceHelper.RequestUser
import org.jetbrains.anko.AnkoExecutor
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.backend.Store
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.Executor
import kotlin.reflect.KClass

/** The profile tab of MainActivity for U1002, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * A var so that a test can switch users, because openProfile, uploadedAvatar and the checks
     * that sign in again all read it.
     */
    private var phone = "09120000002"
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by openProfile from a fresh sign-in; tests treat it as the state before their own edits,
     * for example the old avatar url or the old favourite ids.
     */
    private lateinit var user: UserModel
    /**
     * Nullable so that tearDown can run even when setUp failed before the activity was built;
     * activity throws while it is still null.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val activity get() = controller!!.get()

    @Before
    fun setUp() {
        TestBackend.device()
        openProfile()
    }

    private fun openProfile() {
        user = TestBackend.signIn(phone)
        DataHolder.showCaseStep = 6 // a returning user: the showcase tour is over
        DataHolder.requestUser = RequestUser()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Switches the bottom navigation to the profile; idle(0) then runs the posted fragment
        // transaction so that root can find the profile's view.
        activity.findViewById<View>(R.id.rlProfile)!!.performClick()
        idle(0)
    }

    @After
    fun tearDown() {
        // When setUp failed before building the activity, controller is null and the whole chain
        // does nothing.
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due by then; idle(0) runs
     * only what is already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Throws NullPointerException when the id is not in the tree, so a missing view fails the test
     * at once.
     */
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    /**
     * Takes the last fragment of the type, which is the newest when one was built again;
     * requireView throws if that fragment has no view.
     */
    private fun root(type: KClass<out Fragment>) = activity.supportFragmentManager.fragments.last { type.isInstance(it) }.requireView()
    private val profile get() = root(ProfileFragment::class)
    private fun text(view: View, id: Int) = view.v<TextView>(id).text.toString()

    /** The rows of a list as its adapter binds them. */
    private fun rows(list: RecyclerView): List<View> {
        // With no adapter yet the result is empty, so a waitUntil on the rows keeps polling
        // instead of failing.
        val adapter = list.adapter ?: return emptyList()
        // Every adapter position is created and bound, whatever the layout or scroll position, so
        // the count is the adapter's itemCount and not only the visible rows.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    /**
     * token adds a Bearer Authorization header and form sends a url-encoded body; reading
     * inputStream throws IOException on an HTTP error status, so a refused call fails the test.
     */
    private fun stubJson(path: String, token: String? = null, method: String = "GET", form: String? = null) =
        (URL(TestBackend.stub.baseUrl() + path).openConnection() as HttpURLConnection).run {
            requestMethod = method
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            form?.let { doOutput = true; setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); outputStream.use { out -> out.write(it.toByteArray()) } }
            JsonParser.parseString(inputStream.use { it.readBytes().toString(Charsets.UTF_8) }).asJsonObject
        }

    /** The names of a user list the stand-in answers, page after page. */
    private fun stubNames(path: String) = (1..20).map { stubJson("$path&page=$it")["data"] }.takeWhile { !it.isJsonNull }
        .flatMap { it.asJsonObject["records"].asJsonArray.map { r -> r.asJsonObject["name"].asString } }

    /** Opens a list row of the profile and waits for the names the stand-in has. */
    private fun openList(row: Int, type: KClass<out Fragment>, expected: List<String>): List<View> {
        profile.v<View>(row).performClick()
        idle(0)
        val list = root(type).v<RecyclerView>(R.id.recyclerView)
        // The whole title list must match in order, so this waits until every page has loaded and
        // fails if a row appears twice.
        waitUntil { rows(list).map { text(it, R.id.txtTitle) } == expected }
        return rows(list)
    }

    /** The place screen the last tap opened. */
    private fun opened(): Intent = shadowOf(activity).nextStartedActivity.also {
        // nextStartedActivity takes the started intent off the shadow's queue, so each call checks
        // the next screen that was started.
        assertEquals(ShowPlaceActivity::class.java.name, it.component!!.className)
    }

    /** ⋮ then Edit; waits for the provinces, cities, birth years and categories. */
    private fun openEdit(): View {
        profile.v<View>(R.id.rlEdit).performClick()
        // The popup's content is either the ListView itself or a group that holds it, so the first
        // ListView child is looked up.
        val content = shadowOf(app).latestPopupWindow.contentView
        val menu = content as? ListView ?: (content as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) }.first { it is ListView } as ListView }
        // Position 0 is the menu's first entry.
        menu.performItemClick(menu.adapter.getView(0, null, menu), 0, 0)
        idle(0)
        val edit = root(EditProfileFragment::class)
        waitUntil {
            idle(50)
            // The counts are those the stub's data yields once the province, city, birth year and
            // category requests have all been answered; idle(50) lets their posted UI updates run
            // between polls.
            edit.v<Spinner>(R.id.spinnerProvinces).count == 5 && edit.v<Spinner>(R.id.spinnerCities).count > 0 &&
                edit.v<Spinner>(R.id.spinnerBirthdate).count == 61 && rows(edit.v(R.id.recyclerViewFavorit)).size >= 6
        }
        return edit
    }

    private fun select(spinner: Spinner, item: String) {
        // first throws NoSuchElementException when the item is absent; idle(100) lets the
        // selection listener and any request it starts go ahead.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == item })
        idle(100)
    }

    private fun tapCategory(list: RecyclerView, name: String) {
        idle(250) // taps on categories closer than 200 ms apart are ignored
        rows(list).first { text(it, R.id.txtTitle) == name }.v<View>(R.id.layCategory).performClick()
    }

    /** The cropper the host started: picks a fresh image, crops it and hands the result back; returns the cropped file. */
    private fun cropAPhoto(host: Activity): File {
        // The host started the cropper for a result. The cropper, built from that intent, starts
        // its own image pick, which is answered with a 40 by 30 PNG in the cache dir, and its
        // result code and intent are then handed back to the host.
        val crop = shadowOf(host).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        val pick = shadowOf(cropper).nextStartedActivityForResult
        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // The cropped output's path comes from the result URI, so uploadedAvatar can compare its
        // bytes with what the backend stored.
        return File(CropImage.getActivityResult(shadowOf(cropper).resultIntent).uri.path!!)
    }

    /** Waits for the stored avatar to change; checks the stand-in keeps the cropped file under it. */
    private fun uploadedAvatar(oldUrl: String, cropped: File): String {
        // The avatar url stored in preferences changes only once the upload has succeeded and the
        // new user model has been saved.
        waitUntil { BiyabSharedPreferencesHelper(app).userModel!!.avatar!!.url != oldUrl }
        val url = BiyabSharedPreferencesHelper(app).userModel!!.avatar!!.url
        assertEquals("Your picture was saved", ShadowToast.getTextOfLatestToast())
        // The file id is the path segment after "/Files/" up to the next slash, so a url ending in
        // "/Files/abc/p.png" gives "abc".
        assertArrayEquals(cropped.readBytes(), TestBackend.stub.store().file(url.substringAfter("/Files/").substringBefore("/")).bytes)
        // A fresh sign-in must return the same url, so the backend itself keeps the new avatar and
        // not only the preferences.
        assertEquals(url, TestBackend.signIn(phone).avatar!!.url)
        return url
    }

    @Test
    fun theProfileShowsAvatarNameAndPhone() {
        assertEquals("${user.name} ${user.family}", text(profile, R.id.txtUserName))
        assertEquals(phone, text(profile, R.id.txtPhone))
        assertEquals(View.VISIBLE, profile.v<View>(R.id.imgProfile).visibility)
        assertEquals(View.GONE, profile.v<View>(R.id.imgNoProfile).visibility)
    }

    @Test
    fun editingSendsTheChainOfThreeAndTheProfileShowsIt() {
        // Name, family, sex, birth year, city and one favourite subcategory are changed before a
        // single save.
        val edit = openEdit()
        edit.v<EditText>(R.id.txtName).setText("Ramin")
        edit.v<EditText>(R.id.txtFamily).setText("Tavakoli")
        edit.v<View>(R.id.radioWoman).performClick()
        select(edit.v(R.id.spinnerBirthdate), "1370")
        select(edit.v(R.id.spinnerProvinces), "Isfahan")
        // The wait wants exactly two cities whose first item is no longer the old list's first, so
        // the previous province's list is not taken for the new one.
        waitUntil { idle(50); edit.v<Spinner>(R.id.spinnerCities).let { it.count == 2 && it.getItemAtPosition(0) != "Tehran" } }
        val city = edit.v<Spinner>(R.id.spinnerCities).getItemAtPosition(1) as String
        select(edit.v(R.id.spinnerCities), city)
        tapCategory(edit.v(R.id.recyclerViewFavorit), "Culture")
        // Picking a category loads its subcategories into a second list, which is waited for
        // before one of them is tapped.
        waitUntil { rows(edit.v(R.id.recyclerViewSubCategory)).any { text(it, R.id.txtTitle) == "Museum" } }
        tapCategory(edit.v(R.id.recyclerViewSubCategory), "Museum")
        edit.v<View>(R.id.fabOk).performClick()
        waitUntil { text(profile, R.id.txtUserName) == "Ramin Tavakoli" && activity.supportFragmentManager.fragments.none { it is EditProfileFragment } }
        assertEquals(app.getString(R.string.operation_successfully_edit), ShadowToast.getTextOfLatestToast())
        // what the stand-in keeps from the three requests
        val stored = TestBackend.signIn(phone)
        assertEquals(listOf("Ramin", "Tavakoli", "2", "1370", "202"), listOf(stored.name, stored.family, stored.sex_id, stored.birth_year, stored.city_id))
        // The chosen subcategory's id must be appended after the user's earlier favourites,
        // keeping their order.
        assertEquals(user.favorite_categories!!.map { it.dataKey_id } + "31", stored.favorite_categories!!.map { it.dataKey_id })
    }

    @Test
    fun aSaveBeforeTheNewCitiesAreListedIsRefusedAndTheNextOneSendsTheCityAndStoresTheNames() {
        // The first activity is destroyed before the switch, so only one MainActivity is live.
        controller!!.pause().stop().destroy()
        phone = "09120000003" // U1002's Tehran stays for the test above
        openProfile()
        val edit = openEdit()
        val pool = AnkoExecutor.executor
        val held = ArrayList<Runnable>()
        // Tasks handed to Anko's executor are held instead of run, so the cities response has
        // arrived while the spinner still lists the old province's cities.
        AnkoExecutor.executor = Executor { held.add(it) }
        try {
            select(edit.v(R.id.spinnerProvinces), "Khorasan Razavi")
            waitUntil { held.isNotEmpty() } // its cities arrived, not listed yet
            edit.v<View>(R.id.fabOk).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "Pick a city" }
        } finally {
            // Restored in finally, so later tests use the real executor even if a wait failed.
            AnkoExecutor.executor = pool
        }
        // The held tasks run on the test thread, which lists the new cities before the second
        // save.
        held.forEach { it.run() }
        waitUntil { idle(50); edit.v<Spinner>(R.id.spinnerCities).getItemAtPosition(0) == "Mashhad" }
        edit.v<View>(R.id.fabOk).performClick()
        waitUntil { activity.supportFragmentManager.fragments.none { it is EditProfileFragment } }
        val stored = BiyabSharedPreferencesHelper(app).userModel!!
        assertEquals(listOf("4", "Khorasan Razavi", "401", "Mashhad"), listOf(stored.province_id, stored.province_name, stored.city_id, stored.city_name))
        assertEquals("401", TestBackend.signIn(phone).city_id)
    }

    @Test
    fun theSubCategoriesPageAsTheirOwnListScrolls() {
        val edit = openEdit()
        // The store's private categoryPageSize is set by reflection to 2, so four subcategory rows
        // can only come from at least two pages fetched as the list scrolls.
        val pageSize = Store::class.java.getDeclaredField("categoryPageSize").apply { isAccessible = true }
        pageSize.setInt(TestBackend.stub.store(), 2)
        try {
            tapCategory(edit.v(R.id.recyclerViewFavorit), "Food and drink")
            val subCategories = edit.v<RecyclerView>(R.id.recyclerViewSubCategory)
            // measure and layout give the list a size, so it can lay out rows and its scrolling
            // can ask for the next page.
            waitUntil { idle(50); subCategories.measure(0, 0); subCategories.layout(0, 0, 2000, 2000); rows(subCategories).size == 4 }
        } finally {
            // 12 is put back in finally, so later tests see pages of that size.
            pageSize.setInt(TestBackend.stub.store(), 12)
        }
    }

    @Test
    fun emptyRequiredFieldsAreRefusedAndNothingIsSent() {
        val edit = openEdit()
        // Shown dialogs accumulate across the test, so the current count is the baseline.
        val dialogs = ShadowDialog.getShownDialogs().size
        // The checks run in order name, family, birth year: each field is filled again before the
        // next save so the next check is reached.
        edit.v<EditText>(R.id.txtName).setText("")
        edit.v<View>(R.id.fabOk).performClick()
        assertEquals(app.getString(R.string.error_name), edit.v<EditText>(R.id.txtName).error)
        edit.v<EditText>(R.id.txtName).setText("Nobody")
        edit.v<EditText>(R.id.txtFamily).setText("")
        edit.v<View>(R.id.fabOk).performClick()
        assertEquals(app.getString(R.string.error_family), edit.v<EditText>(R.id.txtFamily).error)
        edit.v<EditText>(R.id.txtFamily).setText("Nobody")
        select(edit.v(R.id.spinnerBirthdate), "")
        edit.v<View>(R.id.fabOk).performClick()
        assertEquals(app.getString(R.string.error_birthdate), ShadowToast.getTextOfLatestToast())
        // About a second of sleeping and idling gives a request started on a background thread
        // time to show its dialog.
        repeat(20) { Thread.sleep(50); idle(0) }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size) // no waiting dialog: no request began
        // The backend still returns the old name.
        assertEquals(user.name, TestBackend.signIn(phone).name)
    }

    @Test
    fun aNewPhotoIsCroppedUploadedAndShown() {
        controller!!.pause().stop().destroy()
        phone = "09120000003" // U1003 has no photo yet
        openProfile()
        assertEquals(View.VISIBLE, profile.v<View>(R.id.imgNoProfile).visibility)
        openEdit().v<View>(R.id.rlChangePhoto).performClick()
        uploadedAvatar(user.avatar!!.url, cropAPhoto(activity))
        assertEquals(View.VISIBLE, profile.v<View>(R.id.imgProfile).visibility)
        assertEquals(View.GONE, profile.v<View>(R.id.imgNoProfile).visibility)
    }

    @Test
    fun thePhotoCanAlsoBeChangedOnTheFirstRegistrationPage() {
        // The extra makes LoginActivity open its first registration step, whose photo row goes
        // through the same crop and upload path.
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("checkStepRegister", "1")).setup().get()
        idle(0)
        login.supportFragmentManager.fragments.first { it is RegisterUserFragment }.requireView().v<View>(R.id.rlChangePhoto).performClick()
        uploadedAvatar(user.avatar!!.url, cropAPhoto(login))
    }

    /** The three lists of the profile, each with the user's list the stand-in has. */
    private fun lists() = listOf<Triple<Int, KClass<out Fragment>, String>>(
        Triple(R.id.myPlace, MyPlaceFragment::class, "Users/${user.user_code}/MyCollections?client_name=BiyabApp&type=owner"),
        Triple(R.id.registeredPlace, RegisteredPlaceFragment::class, "Users/${user.user_code}/MyCollections?client_name=BiyabApp&type=register"),
        Triple(R.id.myCommnet, MyCommentFragment::class, "Users/${user.user_code}/Pps?client_name=BiyabApp&avatar_size=medium"))

    @Test
    fun leavingAListWhileItsFirstPageIsOnItsWayCrashesNothing() {
        val crashes = ArrayList<Throwable>()
        // Uncaught exceptions on the test thread are collected, since a late response reaching a
        // list whose view is gone would surface here.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        for ((row, type) in lists()) {
            synchronized(TestBackend.stub.store()) { // the stand-in answers once Back is done
                profile.v<View>(row).performClick()
                idle(0)
                root(type).v<View>(R.id.rlBack).performClick()
                idle(1000) // the list fades out and its view goes
            }
            // The lock is released, so the late response is answered now and the looper runs
            // whatever it posts.
            repeat(20) { Thread.sleep(50); idle(0) }
        }
        // The handler is cleared before asserting, so it does not outlive this test.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun aListShownAgainAfterAScreenOverItShowsItsRowsOnce() {
        for ((row, type, path) in lists()) {
            val names = stubNames(path)
            assertTrue(names.isNotEmpty())
            openList(row, type, names)
            // a screen laid over the list in its place, then Back: the list's view is built again
            activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
            // Lets the replace transaction finish before popping back.
            idle(1000)
            activity.supportFragmentManager.popBackStack()
            idle(1000)
            val list = root(type).v<RecyclerView>(R.id.recyclerView)
            // Comparing with the exact names fails if rebuilding the view appended the rows a
            // second time.
            waitUntil { rows(list).map { text(it, R.id.txtTitle) } == names }
            // Back closes the list, so the next entry starts from the profile.
            activity.onBackPressed()
            idle(1000)
        }
    }

    @Test
    fun myPlacesAndThePlacesIRegisteredListTheStandInsAndOpenOne() {
        // a place U1002 registers far from Tehran, listed first as the newest
        val pelak = stubJson("Collections", user.access_token, "POST", "name=Rasht+Tea+House&category_id=12")["data"].asJsonObject["pelak"].asString
        // The pelak from the create response names the new place, and the address with its city is
        // added in a second call.
        stubJson("Collections/$pelak/Address", user.access_token, "POST", "geo_point=37.28,49.58&city_id=501&address=Golsar+St")
        val owned = stubNames("Users/${user.user_code}/MyCollections?client_name=BiyabApp&type=owner")
        assertTrue(owned.isNotEmpty())
        // Row 0 is the first name the backend lists, and its tap must start ShowPlaceActivity with
        // that name.
        openList(R.id.myPlace, MyPlaceFragment::class, owned)[0].performClick()
        assertEquals(owned[0], opened().getStringExtra("name"))
        activity.onBackPressed()
        idle(0)
        val registered = stubNames("Users/${user.user_code}/MyCollections?client_name=BiyabApp&type=register")
        assertEquals("Rasht Tea House", registered[0])
        openList(R.id.registeredPlace, RegisteredPlaceFragment::class, registered)[0].performClick()
        assertEquals(pelak, opened().getStringExtra("pelak"))
    }

    @Test
    fun myCommentsFollowACommentPostedThroughTheApp() {
        // The nanoTime suffix makes the message unique, so the newest row can only be this run's
        // comment.
        val message = "Good films and clean seats " + System.nanoTime()
        var sent = false
        // The comment goes through the app's own CommentRequest; its observer sets sent when the
        // sendComment callback fires.
        CommentRequest().apply {
            addObserver(object : CommentRequest.CommentList {
                override fun getCommentList(list: List<CommentModel>) {}
                override fun sendComment(result: String) { sent = true }
            })
        }.requestComment("1", "P1010", "1", message)
        waitUntil { sent }
        val expected = stubNames("Users/${user.user_code}/Pps?client_name=BiyabApp&avatar_size=medium")
        val row = openList(R.id.myCommnet, MyCommentFragment::class, expected)[0]
        assertEquals("Azadi Cinema", text(row, R.id.txtTitle))
        assertEquals(message, text(row, R.id.txtComment))
        // Today's Gregorian date is converted by the app's Date helper, the same conversion the
        // row is expected to show.
        val today = Date.convertMiladiToShamsi(LocalDate.now().toString())
        assertEquals(today, text(row, R.id.txtData))
        assertNotEquals(LocalDate.now().year.toString(), today.take(4)) // a Jalali year, not a Gregorian one
        row.performClick()
        assertEquals("P1010", opened().getStringExtra("pelak"))
    }
}
