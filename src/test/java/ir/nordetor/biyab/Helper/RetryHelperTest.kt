/*
 * Checks RetryHelper against the main looper's clock: getInstanceAndCall runs the call at once,
 * and retry runs it again only after RETRY_DELAY_MS. The tests cover the count given to
 * getInstanceAndCall, pausing, resuming and disabling; runs counts every run of the call.
 */
package ir.nordetor.biyab.Helper

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RetryHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private var runs = 0

    /**
     * Advances the clock by exactly one retry delay.
     */
    private fun waitForRetry() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RetryHelper.RETRY_DELAY_MS))

    @Test
    fun runsTheCallAndRunsItAgainOnRetry() {
        val helper = RetryHelper.getInstanceAndCall(context, { runs++ }, 2)
        assertEquals(1, runs)
        // Two retries before the delay passes still give only one more run.
        helper.retry()
        helper.retry()
        waitForRetry()
        assertEquals(2, runs)
    }

    @Test
    fun reportsDoneAfterTheExpectedCountAndRetriesNoMore() {
        val helper = RetryHelper.getInstanceAndCall(context, { runs++ }, 2)
        // With a count of 2, finished reports false on the first call and true on the second;
        // after that a retry runs nothing.
        assertFalse(helper.finished())
        assertTrue(helper.finished())
        helper.retry()
        waitForRetry()
        assertEquals(1, runs)
        // With no count given, the first call to finished already reports true.
        assertTrue(RetryHelper.getInstanceAndCall(context) { runs++ }.finished())
    }

    @Test
    fun retriesWaitWhilePausedAndNeverComeWhenDisabled() {
        val helper = RetryHelper.getInstanceAndCall(context, { runs++ }, 1)
        // A retry made while paused is held and runs one delay after resumeRetry.
        helper.pauseRetry()
        helper.retry()
        waitForRetry()
        assertEquals(1, runs)
        helper.resumeRetry()
        waitForRetry()
        assertEquals(2, runs)
        // After disable, neither retry nor resumeRetry runs the call again.
        helper.disable()
        helper.retry()
        helper.resumeRetry()
        waitForRetry()
        assertEquals(2, runs)
    }
}
