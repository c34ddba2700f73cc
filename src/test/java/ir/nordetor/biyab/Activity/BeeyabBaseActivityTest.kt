/*
 * Checks under Robolectric that a BeeyabBaseActivity subclass offers a back press to its
 * registered onBackPressedListeners before its own backPressed hook, and that a listener returning
 * true keeps the hook from running. Screen counts the hook calls and Listener logs each offer, so
 * the test can compare order and counts as listeners are added and removed.
 */
package ir.nordetor.biyab.Activity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeeyabBaseActivityTest {
    class Screen : BeeyabBaseActivity() {
        var backPressedCalls = 0
        override fun backPressed() {
            backPressedCalls++
        }
    }

    private class Listener(val consumes: Boolean, val calls: MutableList<String>) : BeeyabBaseActivity.onBackPressedListener {
        override fun onBackPressed(): Boolean {
            calls.add("listener $consumes")
            return consumes
        }
    }

    @Test
    fun backIsOfferedToTheListenersFirst() {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        val calls = ArrayList<String>()
        screen.onBackPressedListeners.add(Listener(false, calls))
        screen.onBackPressed()
        assertEquals(listOf("listener false"), calls)
        assertEquals(1, screen.backPressedCalls)
        val consuming = Listener(true, calls)
        screen.onBackPressedListeners.add(consuming)
        screen.onBackPressed()
        // Both listeners are asked, in the order they were added, and the consuming one stops
        // backPressed, so the count stays at 1.
        assertEquals(listOf("listener false", "listener false", "listener true"), calls)
        assertEquals(1, screen.backPressedCalls)
        screen.onBackPressedListeners.remove(consuming)
        screen.onBackPressed()
        assertEquals(2, screen.backPressedCalls)
    }
}
