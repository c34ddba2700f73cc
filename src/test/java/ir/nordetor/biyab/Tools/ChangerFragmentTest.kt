/*
 * Checks that ChangerFragment.replaceFragmentsWithfadeAnimation places a fragment in the running
 * activity's content view through Beeyab.fragmentManagerV4 and adds one back stack entry. It also
 * checks that popping that entry leaves the back stack empty. Screen is a minimal fragment whose
 * view is an empty FrameLayout.
 */
package ir.nordetor.biyab.Tools

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import ir.nordetor.biyab.Activity.BeeyabBaseActivityTest
import ir.nordetor.biyab.Application.Beeyab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChangerFragmentTest {
    class Screen : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context)
    }

    @Test
    fun pushesAScreenOverTheActivityWithABackStackEntry() {
        // An activity must be running before the call, since the fragment's view is placed in that
        // activity's content frame.
        Robolectric.buildActivity(BeeyabBaseActivityTest.Screen::class.java).setup()
        val screen = Screen()
        ChangerFragment.replaceFragmentsWithfadeAnimation(screen)
        // The transaction runs on the main looper, so the looper is idled before the back stack
        // and the view are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, Beeyab.fragmentManagerV4.backStackEntryCount)
        assertEquals(android.R.id.content, (screen.requireView().parent as View).id)
        // The pushed view must be clickable and have a background.
        assertTrue(screen.requireView().isClickable && screen.requireView().background != null)
        Beeyab.fragmentManagerV4.popBackStack()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, Beeyab.fragmentManagerV4.backStackEntryCount)
    }
}
