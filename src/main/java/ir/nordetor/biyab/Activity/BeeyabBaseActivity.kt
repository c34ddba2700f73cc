package ir.nordetor.biyab.Activity

import android.os.Bundle
import com.talrafen.commontools.Activities.BaseActivity
import ir.nordetor.biyab.Application.Beeyab

/**
 * Base of the app's activities: keeps Beeyab pointing at the activity in front, and offers back
 * to the registered listeners before backPressed().
 */
open class BeeyabBaseActivity : BaseActivity() {

    interface onBackPressedListener {
        /** Returns true when the press was handled. */
        fun onBackPressed(): Boolean
    }

    val onBackPressedListeners = ArrayList<onBackPressedListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setCurrent()
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        setCurrent()
    }

    private fun setCurrent() {
        Beeyab.currentActivity = this
        Beeyab.context = this
        Beeyab.fragmentManagerV4 = supportFragmentManager
    }

    override fun onBackPressed() {
        for (listener in ArrayList(onBackPressedListeners))
            if (listener.onBackPressed())
                return
        backPressed()
    }

    open fun backPressed() {
        super.onBackPressed()
    }
}
