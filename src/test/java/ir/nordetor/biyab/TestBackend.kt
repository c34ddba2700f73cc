package ir.nordetor.biyab

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendStub

/** The backend stand-in, started once for the test JVM, with the app pointed at it. */
object TestBackend {
    val stub: BackendStub by lazy { BackendStub.start(0).useAsAppBackend() }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}
