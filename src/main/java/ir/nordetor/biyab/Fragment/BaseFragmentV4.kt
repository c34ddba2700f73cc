package ir.nordetor.biyab.Fragment

import androidx.fragment.app.Fragment

/**
 * A page of a ViewPagerAdapter: onPageShow() comes each time it becomes the page shown (the
 * adapter resumes only that page).
 */
open class BaseFragmentV4 : Fragment() {

    open fun onPageShow() {
    }

    override fun onResume() {
        super.onResume()
        onPageShow()
    }
}
