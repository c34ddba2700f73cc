package ir.nordetor.biyab.Helper

import android.content.Context
import android.os.Handler

/**
 * Runs a block of requests and runs it again on retry() until every request of it has reported
 * finished() (expectedFinishes of them). A retry waits RETRY_DELAY_MS, waits while paused, and
 * never comes after disable().
 */
class RetryHelper private constructor(context: Context, private val call: () -> Unit, private val expectedFinishes: Int) {
    companion object {
        const val RETRY_DELAY_MS = 3000L

        @JvmStatic
        fun getInstanceAndCall(context: Context, call: () -> Unit): RetryHelper {
            return getInstanceAndCall(context, call, 1)
        }

        @JvmStatic
        fun getInstanceAndCall(context: Context, call: () -> Unit, expectedFinishes: Int): RetryHelper {
            return RetryHelper(context, call, expectedFinishes).apply { run() }
        }
    }

    private val handler = Handler(context.mainLooper)
    private val retryRunnable = Runnable {
        retryPending = false
        run()
    }
    private var finishes = 0
    private var disabled = false
    private var paused = false
    // a retry was asked for and waits for its delay or for resumeRetry()
    private var retryPending = false

    private fun run() {
        // The block sends all its requests again, so they are all counted again.
        finishes = 0
        call()
    }

    /** One request is done; returns true once all expected ones are. */
    fun finished(): Boolean {
        finishes++
        return finishes >= expectedFinishes
    }

    fun retry() {
        // Requests failing together ask once.
        if (disabled || finishes >= expectedFinishes || retryPending)
            return
        retryPending = true
        if (!paused)
            handler.postDelayed(retryRunnable, RETRY_DELAY_MS)
    }

    fun disable() {
        disabled = true
        retryPending = false
        handler.removeCallbacks(retryRunnable)
    }

    fun pauseRetry() {
        paused = true
        handler.removeCallbacks(retryRunnable)
    }

    fun resumeRetry() {
        paused = false
        if (retryPending && !disabled) {
            handler.removeCallbacks(retryRunnable)
            handler.post(retryRunnable)
        }
    }
}
