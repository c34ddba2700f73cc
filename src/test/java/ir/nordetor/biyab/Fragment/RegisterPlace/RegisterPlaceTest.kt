/*
 * Drives the app under Robolectric through the place-registration stepper and the place-edit
 * screen against a stub backend, then checks what the stub stored or received. setUp signs in,
 * grants location, camera and storage permissions, plants a GPS fix and resets the DataHolder
 * fields and the category observer, because the app keeps registration state in those singletons
 * across tests. Each activity goes through start, which records its controller so that tearDown
 * can pause, stop and destroy it; a test that destroys one itself removes it from that list. The
 * view helpers find views by text or id and advance the main looper after each action, so posted
 * and delayed work runs. page, screen and map reach fragments nested in MainActivity, fragments on
 * Beeyab's fragment manager and a map fragment's GoogleMap.
 */
package ir.nordetor.biyab.Fragment.RegisterPlace

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.theartofdev.edmodo.cropper.CropImageActivity
import ir.nordetor.biyab.Activity.MainActivity
import ir.nordetor.biyab.Activity.ShowPlaceActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Fragment.EditPlaceFragment
import ir.nordetor.biyab.Fragment.EditProfileFragment
import ir.nordetor.biyab.Fragment.ShowFullMapFragment
import ir.nordetor.biyab.Fragment.ShowImageFragment
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.Observer.CategorySelectionObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.TestBackend
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.EditPlace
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

/** Registering a place in five steps and asking for edits to a place, against the stub. */
@RunWith(RobolectricTestRunner::class)
class RegisterPlaceTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Filled only by start, and emptied by nothing but the tests that destroy an activity
     * themselves.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        TestBackend.stub
        TestBackend.device()
        TestBackend.signIn("09120000001")
        // Granted up front, so the map step and photo picking never wait on a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The latitude 29.60 is what thePointPannedAfterTurningOnLocationStaysOnResume expects
        // once location is turned on; the fix is stamped with the current time.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 29.60; longitude = 52.53; time = System.currentTimeMillis() })
        DataHolder.showCaseStep = 6 // the tour is over: the tabs answer
        // These are static fields that outlive a test, so each is reset here; a pelak or register
        // flag left over would change which step shows and what the stepper sends.
        DataHolder.placeModel = PlaceModel()
        DataHolder.checkRegisterPlace = 0
        DataHolder.pelakNewPlace = ""
        DataHolder.editPlace = EditPlace()
        DataHolder.checkOpenImageShowFragment = false
        // The observer is a singleton, so a category chosen in one test would still be selected in
        // the next; theNameRulesRefuseAndStayOnTheStep needs none selected to get
        // error_selected_category.
        CategorySelectionObserver.getInstance().categoryModels.clear()
    }

    @After
    fun tearDown() = controllers.reversed().forEach { it.pause().stop().destroy() }

    /**
     * With 0 only tasks already due run; a positive ms also advances the clock and runs tasks
     * posted with delays up to that many milliseconds.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Each poll advances the looper 50 ms before testing the condition, so work the app posts with
     * a delay keeps moving while TestBackend.waitUntil waits.
     */
    private fun await(condition: () -> Boolean) = TestBackend.waitUntil { idle(50); condition() } // delayed steps run too
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun text(id: Int) = app.getString(id)
    /**
     * A depth-first search that returns the first TextView whose whole text equals the argument,
     * or null; buttons match too, since they are TextViews.
     */
    private fun View.find(text: String): View? = if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(text) } }
    /**
     * Climbs from the matching text to the child of the RecyclerView, that is the whole row, so a
     * caller can click a control inside that row; it throws AssertionError if no view shows the
     * text.
     */
    private fun View.row(text: String): View { var v = find(text) ?: throw AssertionError("no $text"); while (v.parent !is RecyclerView) v = v.parent as View; return v }
    /**
     * Climbs to the nearest ancestor with a click listener, since a label often sits inside the
     * clickable container, then idles 300 ms for the delayed reactions.
     */
    private fun View.tap(text: String) { var v = find(text) ?: throw AssertionError("no $text"); while (!v.hasOnClickListeners()) v = v.parent as View; v.performClick(); idle(300) }
    private fun View.click(id: Int) { findViewById<View>(id)!!.performClick(); idle() }
    private fun View.type(id: Int, value: String) = findViewById<EditText>(id)!!.setText(value)
    /**
     * Gives 0 while the list has no adapter yet.
     */
    private fun View.rows(id: Int) = findViewById<RecyclerView>(id)!!.adapter?.itemCount ?: 0
    /**
     * Waits until the adapter holds more than position entries, since the lists fill in later;
     * pick(spinnerProvinces, 3) needs at least 4 entries before it selects.
     */
    private fun View.pick(id: Int, position: Int) { val s = findViewById<Spinner>(id)!!; await { (s.adapter?.count ?: 0) > position }; s.setSelection(position); idle() }
    /**
     * The steps are child fragments of MainActivity's own fragments, so this searches one level
     * down and returns the first of type T; first throws NoSuchElementException if there is none.
     */
    private inline fun <reified T : Fragment> page(main: Activity) =
        (main as MainActivity).supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.first { it is T }
    /**
     * Full screens such as edit, profile, full map and image live on Beeyab.fragmentManagerV4
     * instead of inside MainActivity.
     */
    private inline fun <reified T : Fragment> screen() = Beeyab.fragmentManagerV4.fragments.first { it is T }
    /**
     * getMapAsync answers through the main looper, so idle lets the callback set m before it is
     * returned; m!! throws if the callback never ran.
     */
    private fun map(f: Fragment, id: Int): GoogleMap { var m: GoogleMap? = null; (f.childFragmentManager.findFragmentById(id) as SupportMapFragment).getMapAsync { m = it }; idle(); return m!! }
    /**
     * Reads the place straight from the stub over HTTP and returns its data object, so the checks
     * see what the server stored rather than what the screen shows.
     */
    private fun info(pelak: String): JsonObject = JsonParser.parseString(URL(TestBackend.stub.baseUrl() + "Collections/$pelak/InfoBiyab").readText()).asJsonObject["data"].asJsonObject
    /**
     * setup drives create, start and resume; the idle afterwards runs the work those callbacks
     * posted.
     */
    private fun <T : Activity> start(c: ActivityController<T>): T = c.also { controllers.add(it) }.setup().get().also { idle() }

    /** The media menu's "image", then the cropper as the system runs it on a picked picture. */
    private fun pickPhoto(activity: Activity) {
        // The media menu is the latest dialog; tapping its image entry makes the app start an
        // activity for a result.
        ShadowDialog.getLatestDialog().window!!.decorView.tap(text(R.string.image))
        // The app's request; its intent opens the cropper, and the same intent is used later to
        // hand the result back.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Built outside start, so tearDown never destroys the cropper.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, request.intent).setup().get()
        val png = File.createTempFile("photo", ".png", app.cacheDir)
        // A real 320 by 180 PNG, so the cropper and the upload have bytes;
        // registersAPlaceInFiveStepsThenAsksForOwnership later checks that the stored file is not
        // empty.
        png.outputStream().use { Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Answers the cropper's own picker request as though a gallery returned the file.
        shadowOf(crop).receiveResult(shadowOf(crop).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // Passes the cropper's result code and data back to the app under its original request,
        // the way the system delivers a result.
        shadowOf(activity).receiveResult(request.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        idle()
    }

    /** Main -> new place tab; step 1 takes the map's point; step 2 the name and Cafe. */
    private fun toSimilarPlaces(name: String, category: Boolean = true): MainActivity {
        val main = start(Robolectric.buildActivity(MainActivity::class.java))
        // rlNewPlace opens the registration stepper.
        main.findViewById<View>(R.id.rlNewPlace)!!.performClick()
        idle(600) // the GPS fix is read after 500 ms
        // The map page: the camera position when fabOk is pressed becomes the place's point, and
        // 29.601 is the latitude the register test checks in geo_point.
        val step2 = page<Step2Fragment>(main)
        map(step2, R.id.mapRegister).performCameraMove(CameraPosition(LatLng(29.601, 52.531), 16f))
        step2.requireView().click(R.id.fabOk)
        val step3 = page<Step3Fragment>(main).requireView()
        // The top-level categories come from the stub, so the wait covers their arrival before the
        // tap.
        await { step3.find("Food and drink") != null }
        // With category false no category is chosen, and step 3 refuses a valid name with
        // error_selected_category.
        if (category) {
            step3.tap("Food and drink")
            await { step3.find("Cafe") != null }
            step3.tap("Cafe")
        }
        // An empty name here leaves step 3 showing error_name_place on the field after fabOk.
        step3.type(R.id.edtNamePlace, name)
        step3.click(R.id.fabOk)
        idle(3000) // step 3 reads the GPS fix after 3 s
        return main
    }

    /** Step 3 goes on; step 4 waits for provinces, cities and networks and picks Fars (Shiraz first). */
    private fun toPlaceForm(main: MainActivity): View {
        // The similar-places page; "Zand Pharmacy" is the stub's place near the chosen point, and
        // its arrival shows the lookup is done.
        val step4 = page<Step4Fragment>(main).requireView()
        await { step4.find("Zand Pharmacy") != null }
        step4.click(R.id.btnContinue)
        idle(500)
        val form = page<Step5Fragment>(main).requireView()
        // Index 1 of the social networks and index 3 of the provinces; the provinces pick is what
        // loads the cities.
        form.pick(R.id.spinnerSocialNetwork, 1)
        form.pick(R.id.spinnerProvinces, 3)
        // The cities reload for the chosen province; two entries, and the first stays selected,
        // which the register test expects as city_id 301.
        await { form.findViewById<Spinner>(R.id.spinnerCities)!!.adapter?.count == 2 }
        idle()
        return form
    }

    @Test
    fun registersAPlaceInFiveStepsThenAsksForOwnership() {
        val main = toSimilarPlaces("Eram Garden Cafe")
        val form = toPlaceForm(main)
        form.type(R.id.edtAddress, "Eram St, No 9")
        form.type(R.id.edtPhone, "07188100999")
        // rlAdd turns the typed phone into a list row, rlAddSocial does the same for the link, and
        // rlAddImage opens the media menu that pickPhoto answers.
        form.click(R.id.rlAdd)
        form.type(R.id.edtAddressLink, "https://instagram.com/eramcafe")
        form.click(R.id.rlAddSocial)
        form.click(R.id.rlAddImage)
        pickPhoto(main)
        // One row each of phones, links and images before sending.
        assertEquals(listOf(1, 1, 1), listOf(form.rows(R.id.recyclerViewPhone), form.rows(R.id.recyclerViewSocialNetwork), form.rows(R.id.recyclerViewListImage)))
        form.click(R.id.fabOk)
        // The wait ends when checkRegisterPlace turns 1; pelakNewPlace is then read as the key of
        // the new place.
        await { DataHolder.checkRegisterPlace == 1 }

        val pelak = DataHolder.pelakNewPlace
        val place = info(pelak)
        assertEquals("Eram Garden Cafe", place["name"].asString)
        // The category id the stub stored for the Cafe chosen in step 3.
        assertEquals("12", place["categories"].asJsonArray[0].asJsonObject["dataKey_id"].asString)
        val address = place["addresses"].asJsonArray[0].asJsonObject
        // City 301 is the first city left selected in toPlaceForm.
        assertEquals(listOf("301", "Eram St, No 9"), listOf(address["city_id"].asString, address["address"].asString))
        // geo_point is a "latitude,longitude" string; only the latitude is compared, within 0.0001
        // of the camera's 29.601.
        assertEquals(29.601, address["geo_point"].asString.split(",")[0].toDouble(), 0.0001)
        // Each contact is flattened to its type_id joined to its usage_id, a space, then the
        // value; the phone gives "4 07188100999", and the order follows the server's list.
        val contacts = place["contacts"].asJsonArray.map { it.asJsonObject.let { c -> c["type_id"].asString + c["usage_id"].asString + " " + c["value"].asString } }
        assertEquals(listOf("4 07188100999", "11 https://instagram.com/eramcafe"), contacts)
        val file = place["url_images"].asJsonArray[0].asJsonObject["id"].asString
        // The first image id resolves to a non-empty file in the stub's store, so the PNG bytes
        // reached it.
        assertTrue(TestBackend.stub.store().file(file).bytes.isNotEmpty())

        // step 5: ask for ownership; the new place opens, then the stepper resets and Home shows
        val step1 = page<Step1Fragment>(main)
        // After registering, the ownership step is showing.
        assertFalse(step1.isHidden)
        step1.requireView().click(R.id.fabOk)
        await { toast() == text(R.string.successfull_register_place) }
        // single throws unless exactly one ownership request names this pelak.
        val owner = TestBackend.stub.store().requests("ownership").single { it["pelak"].asString == pelak }
        assertEquals("U1001", owner["owner"].asString)
        // Drains the started activities until ShowPlaceActivity; if the queue runs out first,
        // first throws NoSuchElementException.
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component!!.className == ShowPlaceActivity::class.java.name }
        assertEquals(pelak, opened.getStringExtra("pelak"))
        // Two seconds for the delayed reset of the stepper, after which the pager, the flag and
        // the form are cleared.
        idle(2000)
        assertEquals(4, DataHolder.currentPagerSelect)
        assertEquals(0, DataHolder.checkRegisterPlace)
        assertEquals("", page<Step3Fragment>(main).requireView().findViewById<EditText>(R.id.edtNamePlace)!!.text.toString())
        // The same Step5 view is reused, so its phone list must have been emptied.
        assertEquals(0, form.rows(R.id.recyclerViewPhone))
    }

    @Test
    fun thisIsMyPlaceCancelsTheRegistrationAndStartsAgain() {
        val main = toSimilarPlaces("Zand Pharmacy Two")
        val step4 = page<Step4Fragment>(main).requireView()
        await { step4.find("Zand Pharmacy") != null }
        // rlOk in the row of the existing place opens a dialog titled with that place's name.
        step4.row("Zand Pharmacy").click(R.id.rlOk)
        assertEquals("Zand Pharmacy", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtTitle)!!.text.toString())
        // Confirming cancels the registration: a toast, the map page shown again, the name cleared
        // and no pelak kept.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.fabOk)!!.performClick()
        idle()
        assertEquals(text(R.string.successfull_cancle_place), toast())
        assertFalse(page<Step2Fragment>(main).isHidden)
        assertEquals("", page<Step3Fragment>(main).requireView().findViewById<EditText>(R.id.edtNamePlace)!!.text.toString())
        assertEquals("", DataHolder.pelakNewPlace)
    }

    @Test
    fun afterBackAStepperHeaderAheadDoesNothing() {
        val main = start(Robolectric.buildActivity(MainActivity::class.java))
        main.findViewById<View>(R.id.rlNewPlace)!!.performClick()
        idle(600)
        val step2 = page<Step2Fragment>(main)
        map(step2, R.id.mapRegister).performCameraMove(CameraPosition(LatLng(29.601, 52.531), 16f))
        step2.requireView().click(R.id.fabOk)
        assertFalse(page<Step3Fragment>(main).isHidden)
        // Back from the name step returns to the map page.
        main.onBackPressed()
        idle()
        assertFalse(step2.isHidden)
        // the header of step 3 is ahead of step 1: the name step is not skipped
        main.findViewById<View>(R.id.rlStepper3)!!.performClick()
        idle()
        assertFalse(step2.isHidden)
        assertTrue(page<Step4Fragment>(main).isHidden)
    }

    @Test
    fun thePointPannedAfterTurningOnLocationStaysOnResume() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both providers off, so the map page has no fix and offers btnTurnOnGps.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { shadowOf(lm).setProviderEnabled(it, false) }
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val main = start(controller)
        main.findViewById<View>(R.id.rlNewPlace)!!.performClick()
        idle(600)
        val step2 = page<Step2Fragment>(main)
        step2.requireView().click(R.id.btnTurnOnGps) // the location settings open; location goes on there
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A pause and resume stand in for coming back from the location settings; the resume then
        // takes the 29.60 fix from setUp.
        controller.pause().resume()
        idle(600)
        assertEquals(29.60, DataHolder.placeModel.geo_point.split(",")[0].toDouble(), 0.0001)
        map(step2, R.id.mapRegister).performCameraMove(CameraPosition(LatLng(29.65, 52.56), 16f))
        // A second resume must keep the panned 29.65 and must not read the GPS fix 29.60 again.
        controller.pause().resume() // later, back from another app
        idle(600)
        assertEquals(29.65, DataHolder.placeModel.geo_point.split(",")[0].toDouble(), 0.0001)
    }

    @Test
    fun anOwnershipAnswerAfterLeavingStillShows() {
        // step 5 asks for ownership, then the user leaves before the answer
        DataHolder.pelakNewPlace = "P1031"
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        page<Step1Fragment>(start(controller)).requireView().findViewById<View>(R.id.fabOk)!!.performClick()
        // Destroyed before the answer and removed from the list, so tearDown does not destroy it a
        // second time.
        controller.pause().stop().destroy()
        controllers.remove(controller)
        // The toast must still come after the activity is gone, so the answer is handled without
        // it.
        TestBackend.waitUntil { toast() == text(R.string.successfull_register_place) }
    }

    @Test
    fun leavingRightAwayDropsTheSimilarPlacesLookup() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // Started then destroyed at once; the test passes if nothing throws when the delayed
        // lookup would have run.
        start(controller)
        controller.pause().stop().destroy()
        controllers.remove(controller)
        idle(3000) // when the lookup of the similar places would have come due
    }

    @Test
    fun theNameRulesRefuseAndStayOnTheStep() {
        // An empty name and no category, so the field shows error_name_place after the helper's
        // fabOk.
        val main = toSimilarPlaces("", category = false)
        val step3 = page<Step3Fragment>(main).requireView()
        assertEquals(text(R.string.error_name_place), step3.findViewById<EditText>(R.id.edtNamePlace)!!.error.toString())
        // Each name is typed and sent with fabOk; the latest toast must be its message, and the
        // name labels a failing check. "Long " plus 56 letters is 61 characters and is refused;
        // "Test Cafe" passes the name rules but fails for lack of a category.
        for ((name, message) in listOf("123 456" to R.string.error_place_name_number, "Cafe" to R.string.error_place_name_,
                "Cafe " to R.string.error_place_name_, "Long " + "a".repeat(56) to R.string.error_place_name_size,
                "Test Cafe" to R.string.error_selected_category)) {
            step3.type(R.id.edtNamePlace, name)
            step3.click(R.id.fabOk)
            assertEquals(name, text(message), toast())
        }
        // Every refusal keeps step 3 showing and step 4 hidden.
        assertFalse(page<Step3Fragment>(main).isHidden)
        assertTrue(page<Step4Fragment>(main).isHidden)
        step3.tap("Food and drink")
        await { step3.find("Cafe") != null }
        step3.tap("Cafe")
        // "Long " plus 55 letters is 60 characters, which is accepted once a category is chosen.
        step3.type(R.id.edtNamePlace, "Long " + "a".repeat(55))
        step3.click(R.id.fabOk)
        assertFalse(page<Step4Fragment>(main).isHidden)
    }

    @Test
    fun thePlaceFormRefusesBadPhonesAndSendsAGuestToTheProfile() {
        val main = toSimilarPlaces("Marvdasht Cafe")
        val form = toPlaceForm(main)
        // Refused with an error on the field itself, not with a toast.
        form.type(R.id.edtPhone, "09120000009") // a mobile, not a landline
        form.click(R.id.rlAdd)
        assertEquals(text(R.string.warning_add_phone_not_valid), form.findViewById<EditText>(R.id.edtPhone)!!.error.toString())
        // In order: two phones accepted, the first again refused as a repeat, a third accepted,
        // and a fourth refused with warning_add_phone, so three rows remain. null means no toast
        // is expected, which is why ShadowToast.reset runs before each one.
        for ((phone, refusal) in listOf("07188100001" to null, "07188100002" to null, "07188100001" to R.string.warning_add_phone_repeat,
                "07188100003" to null, "07188100004" to R.string.warning_add_phone)) {
            ShadowToast.reset()
            form.type(R.id.edtPhone, phone)
            form.click(R.id.rlAdd)
            assertEquals(phone, refusal?.let { text(it) }, toast())
        }
        assertEquals(3, form.rows(R.id.recyclerViewPhone))
        // Sending without an address marks edtAddress with error_address.
        form.click(R.id.fabOk) // no address yet
        assertEquals(text(R.string.error_address), form.findViewById<EditText>(R.id.edtAddress)!!.error.toString())

        // The signed-in user is given the name pair a profileless user has and is saved, so the
        // form sees a guest.
        val guest = TestBackend.signIn("09160000001").apply { name = "Guest"; family = "user" } // the name the server gives a profileless user
        BiyabSharedPreferencesHelper(app).setUser(guest)
        // Ties the pair to the app's own gusted_user string, so the check the app makes really
        // applies.
        assertEquals(text(R.string.gusted_user), guest.name + " " + guest.family)
        form.type(R.id.edtAddress, "Main St")
        form.click(R.id.fabOk)
        // Rather than sending, the app opens EditProfileFragment with checkTitle "3" and creates
        // no pelak.
        val profile = screen<EditProfileFragment>()
        assertEquals("3", profile.requireArguments().getString("checkTitle"))
        assertEquals("", DataHolder.pelakNewPlace)
    }

    @Test
    fun aClosedEditScreenNoLongerAnswersEdits() {
        // Opens the screen of the stub's place P1029.
        val intent = Intent(app, ShowPlaceActivity::class.java).putExtra("pelak", "P1029").putExtra("name", "Eram Garden")
        val place = start(Robolectric.buildActivity(ShowPlaceActivity::class.java, intent))
        // The screen has loaded the place once editPlaceModel carries its pelak.
        await { DataHolder.editPlaceModel.pelak == "P1029" }
        place.findViewById<View>(R.id.rlEdit)!!.performClick()
        idle(2000)
        val edit = screen<EditPlaceFragment>().requireView()
        // The edit form is ready once the cities spinner has a selection.
        await { edit.findViewById<Spinner>(R.id.spinnerCities)!!.selectedItem != null }
        edit.click(R.id.fabOk)
        // Waits for the update toast and for the edit screen to leave the back stack.
        await { toast() == text(R.string.txt_update_place) && Beeyab.fragmentManagerV4.backStackEntryCount == 0 }
        // After the edit screen closes, only one observer stays registered on
        // DataHolder.editPlace.
        assertEquals(1, DataHolder.editPlace!!.observersCount) // the place screen, not the closed edit screen
    }

    @Test
    fun asksForEditsToAPlaceAndDeletesSavedContactsAndMediaAtOnce() {
        val intent = Intent(app, ShowPlaceActivity::class.java).putExtra("pelak", "P1030").putExtra("name", "Zand Pharmacy")
        val place = start(Robolectric.buildActivity(ShowPlaceActivity::class.java, intent))
        await { DataHolder.editPlaceModel.pelak == "P1030" }
        // The id of the place's only saved phone, matched later against the delete request.
        val savedPhone = info("P1030")["contacts"].asJsonArray.single().asJsonObject["id"].asString
        place.findViewById<View>(R.id.rlEdit)!!.performClick()
        idle(2000)
        var edit = screen<EditPlaceFragment>().requireView()
        // The form is prefilled from the place: Fars, Shiraz and the saved address.
        await { edit.findViewById<Spinner>(R.id.spinnerCities)!!.selectedItem == "Shiraz" }
        assertEquals("Fars", edit.findViewById<Spinner>(R.id.spinnerProvinces)!!.selectedItem)
        assertEquals("Zand Blvd, No 60", edit.findViewById<EditText>(R.id.edtAddress)!!.text.toString())

        // categories: Pharmacy out, Hospital in
        edit.findViewById<View>(R.id.recyclerViewSubCategorySelected)!!.tap("Pharmacy")
        await { edit.findViewById<View>(R.id.recyclerViewFavorit)!!.find("Health") != null }
        edit.tap("Health")
        await { edit.find("Hospital") != null }
        edit.tap("Hospital")
        edit.type(R.id.edtAddress, "Zand Blvd, No 61")
        // the point, on the full map (a step only: P1030 stays within 2 km of the new places)
        edit.click(R.id.mapSelect)
        val fullMap = screen<ShowFullMapFragment>()
        idle()
        map(fullMap, R.id.map).performCameraMove(CameraPosition(LatLng(29.612, 52.541), 16f))
        fullMap.requireView().click(R.id.rlBack)
        idle()
        // the saved phone goes at once; a new phone, a link and a photo are added
        edit.row("07188100203").click(R.id.rlAdd)
        await { edit.rows(R.id.recyclerViewPhone) == 0 }
        assertTrue(TestBackend.stub.store().requests("edit").any { it["what"].asString == "delete_contact" && it["contact_id"].asString == savedPhone })
        edit.type(R.id.edtPhone, "07188100777")
        edit.click(R.id.rlAdd)
        edit.pick(R.id.spinnerSocialNetwork, 1)
        edit.type(R.id.edtAddressLink, "https://instagram.com/zandpharmacy")
        edit.click(R.id.rlAddSocial)
        // two photos, the second taken off the list again before sending
        repeat(2) { edit.click(R.id.rlMedia); pickPhoto(place) }
        val images = edit.findViewById<RecyclerView>(R.id.recyclerViewListImage)!!
        assertEquals(2, edit.rows(R.id.recyclerViewListImage))
        // rlMedia in the second image row opens ShowImageFragment, and rlDelete there takes that
        // photo off the list.
        images.getChildAt(1).click(R.id.rlMedia)
        screen<ShowImageFragment>().requireView().click(R.id.rlDelete)
        assertEquals(1, edit.rows(R.id.recyclerViewListImage))

        edit.click(R.id.fabOk)
        await { toast() == text(R.string.txt_update_place) }
        val requests = TestBackend.stub.store().requests("edit").filter { it["pelak"].asString == "P1030" }
        // The last collection request keeps the name and carries the category sent after swapping
        // Pharmacy for Hospital.
        val collection = requests.last { it["what"].asString == "collection" }
        assertEquals(listOf("Zand Pharmacy", "22"), listOf(collection["name"].asString, collection["category_id"].asString))
        val address = requests.last { it["what"].asString == "address" }
        assertEquals(listOf("301", "Zand Blvd, No 61"), listOf(address["city_id"].asString, address["address"].asString))
        // The latitude is compared within 0.0005 of the full map's 29.612.
        assertEquals(29.612, address["geo_point"].asString.split(",")[0].toDouble(), 0.0005)
        // Waits for the edit screen to close and for the place screen to show the new address.
        await { Beeyab.fragmentManagerV4.backStackEntryCount == 0 && place.findViewById<TextView>(R.id.txtAddress)!!.text.toString() == "Zand Blvd, No 61" }
        val saved = info("P1030")
        val contacts = saved["contacts"].asJsonArray.map { it.asJsonObject }
        // The old phone is gone: the server holds only the new phone and the link, flattened as
        // type_id, usage_id, a space and the value.
        assertEquals(listOf("4 07188100777", "11 https://instagram.com/zandpharmacy"), contacts.map { it["type_id"].asString + it["usage_id"].asString + " " + it["value"].asString })
        assertEquals(1, saved["url_images"].asJsonArray.size())

        // again: the saved link and the saved photo are deleted at once, by their server ids
        place.findViewById<View>(R.id.rlEdit)!!.performClick()
        idle(2000)
        edit = screen<EditPlaceFragment>().requireView()
        // rlAddSocial in the saved link's row deletes it on the server at once.
        edit.row("https://instagram.com/zandpharmacy").click(R.id.rlAddSocial)
        await { edit.rows(R.id.recyclerViewSocialNetwork) == 0 }
        edit.findViewById<RecyclerView>(R.id.recyclerViewListImage)!!.getChildAt(0).click(R.id.rlMedia)
        screen<ShowImageFragment>().requireView().click(R.id.rlDelete)
        await { edit.rows(R.id.recyclerViewListImage) == 0 }
        // Each delete request is written as its kind and then whichever of contact_id or file_id
        // it carries.
        val deletes = TestBackend.stub.store().requests("edit").filter { it["what"].asString.startsWith("delete") }.map { it["what"].asString + " " + (it["contact_id"] ?: it["file_id"]).asString }
        assertTrue(deletes.containsAll(listOf("delete_contact " + contacts[1]["id"].asString, "delete_file " + saved["url_images"].asJsonArray[0].asJsonObject["id"].asString)))
        // Only the phone added in the first edit is left on the server.
        assertEquals(listOf("07188100777"), info("P1030")["contacts"].asJsonArray.map { it.asJsonObject["value"].asString })
    }
}
