package ir.nordetor.biyab.Service

import io.reactivex.observers.TestObserver
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.Model.UserModel
import ir.nordetor.biyab.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's ServiceHelper calls against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServiceHelperTest {

    @Before
    fun backend() {
        TestBackend.stub
    }

    /** Runs one ServiceHelper call and returns its answer (delivered on the main looper). */
    private fun <T> call(request: (TestObserver<T>) -> Unit): T {
        val observer = TestObserver<T>()
        request(observer)
        // The answer is delivered on the main looper, so the looper has to be pumped; if neither a
        // value nor an error arrives, waitUntil throws an AssertionError after its default 10000
        // ms.
        TestBackend.waitUntil { observer.valueCount() > 0 || observer.errorCount() > 0 }
        observer.assertNoErrors()
        // Only the first emitted value is returned.
        return observer.values()[0]
    }

    private fun login(phone: String, code: String? = null): ServiceHelper.RegisterUser {
        // With no code given, a fresh SMS code is requested first, and the request must answer
        // "ok".
        if (code == null) assertEquals("ok", call<ServiceHelper.GetStringResult> { ServiceHelper.getValidationCode(phone, it) }.state)
        // An explicit code skips the request and is sent as it is, so a test can send a wrong
        // code.
        return call { ServiceHelper.getResultRegisterUser(phone, code ?: TestBackend.stub.lastSmsCode(phone), it) }
    }

    /**
     * Every filter defaults to an empty string, so each call sets only the filters it names.
     */
    private fun nearby(page: String, distance: String = "", category: String = "", name: String = "", min: String = "", max: String = "") =
        call<ServiceHelper.GetListPlaceArroundMe> {
            ServiceHelper.getListPlaceArroundMeFilter(null, "35.70,51.40", page, distance, category, name, min, max, "medium", it)
        }.data

    @Test
    fun loginRoundTrip() {
        val phone = "09150000001"
        assertEquals("ok", call<ServiceHelper.GetStringResult> { ServiceHelper.getValidationCode(phone, it) }.state)
        val code = TestBackend.stub.lastSmsCode(phone)
        // Prepending a zero gives a longer string that cannot equal the code that was sent.
        val wrong = login(phone, "0$code")
        assertNotEquals("ok", wrong.state)
        assertTrue(wrong.description.isNotEmpty())
        assertNull(wrong.data)
        // The correct code still logs in after the wrong attempt.
        val user = login(phone, code).run { assertEquals("ok", state); data as UserModel }
        assertEquals("1", user.is_new)
        assertEquals(phone, user.mobile)
        assertTrue(user.user_code.isNotEmpty() && user.access_token.isNotEmpty())
        // the next call carries the token: the stand-in files the feedback under that user
        val message = "Login round trip ${System.nanoTime()}"
        assertEquals("ok", call<ServiceHelper.GetReportProgramResult> { ServiceHelper.sendCommentForProgram(user.access_token, message, it) }.state)
        // single() demands exactly one filed request carrying this message; the nanoTime suffix
        // keeps the message unique.
        val filed = TestBackend.stub.store().requests("feedback").single { it["message"].asString == message }
        assertEquals(user.user_code, filed["user_code"].asString)
    }

    @Test
    fun nearbyFollowsDistanceAndFilters() {
        val first = call<ServiceHelper.GetListPlaceArroundMe> { ServiceHelper.getListPlaceArroundMe(null, "35.70, 51.40", "1", it) }.data
        // distance_point is text holding metres; page one must hold 10 records in ascending order.
        val distances = first.records!!.map { it.distance_point.toInt() }
        assertEquals(10, distances.size)
        assertEquals(distances.sorted(), distances)
        assertEquals("310", first.records!!.single { it.pelak == "P1001" }.distance_point)
        // This page lies past the end: with total 23, 23/10 + 2 gives page 4, while the data fills
        // pages 1 to 3. A nearby search past the end gives null data.
        assertNull(nearby((first.total.toInt() / 10 + 2).toString()))
        // food within 1 km: the cafe (310 m), not the restaurant (1.05 km) nor Book City (820 m, shopping)
        val food = nearby("1", distance = "1000", category = "1").records!!
        assertTrue(food.all { it.distance_point.toInt() <= 1000 && it.levels_2!!.any { c -> c.parent_id == "1" } })
        // The result is a presence flag for each code; only P1001 may be found.
        assertEquals(listOf(true, false, false), listOf("P1001", "P1002", "P1012").map { p -> food.any { it.pelak == p } })
        val museums = nearby("1", name = "museum").records!!
        assertTrue(museums.any { it.pelak == "P1008" })
        assertTrue(museums.all { p: PlaceModel -> listOf(p.name, p.address, p.level2_name).any { it.contains("museum", true) } })
        val rated = nearby("1", distance = "4000", min = "4.5", max = "5").records!!
        assertFalse(rated.isEmpty())
        // rate.average is text; parsed as a double, it must fall in the closed range 4.5 to 5.0.
        assertTrue(rated.all { it.rate.average.toDouble() in 4.5..5.0 && it.distance_point.toInt() <= 4000 })
    }

    @Test
    fun aSentCommentIsListed() {
        val user = login("09150000002").data as UserModel
        val text = "Open late, test ${System.nanoTime()}"
        val sent = call<ServiceHelper.GetSendCommnetResult> { ServiceHelper.sendCommnet(user.access_token, "P1005", "comment", text, it) }
        // A sent comment answers "success_pps_insert", not "ok".
        assertEquals("success_pps_insert", sent.state)
        val list = call<ServiceHelper.GetCommnetList> { ServiceHelper.getCommnetList("", "P1005", "1", "", "", it) }.data
        // The new comment heads page one, so comments are listed newest first.
        assertEquals(text, list.records!![0].text)
        // This uses the same past-the-end page formula as the nearby search, but a comment list
        // past the end still has data, with an empty records list.
        val past = call<ServiceHelper.GetCommnetList> { ServiceHelper.getCommnetList("", "P1005", (list.total.toInt() / 10 + 2).toString(), "", "", it) }.data
        assertEquals(0, past.records!!.size)
        // My comments come back as a place list; each record carries the comment text (pps_text)
        // and the place code (pelak).
        val mine = call<ServiceHelper.GetListPlaceArroundMe> { ServiceHelper.getListMyComment(user.user_code, "1", it) }.data
        assertEquals("P1005", mine.records!!.single { it.pps_text == text }.pelak)
    }

    @Test
    fun anObserverWithoutDialogSubscribesOnAThreadWithoutALooper() {
        var about: ServiceHelper.GetAboutMe? = null
        var failure: Throwable? = null
        // A plain Thread has no Looper, so any step in subscribing that needs one would throw; the
        // exception is caught into failure, and join() waits for the thread before the check.
        Thread {
            try {
                ServiceHelper.getAboutMe(object : CustomObserver<ServiceHelper.GetAboutMe>() {
                    override fun onNext(response: ServiceHelper.GetAboutMe) { about = response }
                })
            } catch (e: Throwable) { failure = e }
        }.apply { start(); join() }
        assertNull(failure)
        // The answer still arrives through the main looper, so it is pumped until onNext has run.
        TestBackend.waitUntil { about != null }
        assertEquals("ok", about!!.state)
    }
}
