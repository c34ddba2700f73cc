package com.talrafen.listtools.ListTools.ViewGroupSwitcher

import android.content.ContextWrapper
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/**
 * Shows one page at a time inside a container. Each page is a fragment (a ViewContainerFragment),
 * added to the container when it is added here and kept, hidden, while another page is shown, so
 * it keeps its views and state. Pages are indexed in the order they are added.
 *
 * The pages go into the activity's FragmentManager, or, when the container lies inside a
 * fragment's view (a page holding its own switcher), into that fragment's child FragmentManager.
 */
class ViewGroupSwitcher(private val container: ViewGroup) {

    interface ViewContainer {
        /** Called each time the page is shown, once its view exists. */
        fun onPageShow()
    }

    private val pages = ArrayList<ViewContainer>()
    private val fragmentManager = hostFragmentManager()
    private var pendingShow: ViewContainer? = null

    /** The index of the page shown, or null before the first showView. */
    var currentItem: Int? = null
        private set

    init {
        if (container.id == View.NO_ID)
            container.id = View.generateViewId()
        // a page shown before its view exists hears onPageShow once the view is created
        fragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f === pendingShow) {
                    pendingShow = null
                    (f as ViewContainer).onPageShow()
                }
            }
        }, false)
    }

    fun addView(page: ViewContainer) {
        pages.add(page)
        fragmentManager.beginTransaction()
            .add(container.id, page as Fragment)
            .hide(page)
            .commitNowAllowingStateLoss()
    }

    fun showView(index: Int) {
        val page = pages[index]
        val transaction = fragmentManager.beginTransaction()
        for (other in pages)
            if (other !== page)
                transaction.hide(other as Fragment)
        transaction.show(page as Fragment).commitNowAllowingStateLoss()
        currentItem = index
        if (page.view != null) {
            pendingShow = null
            page.onPageShow()
        } else
            pendingShow = page
    }

    private fun hostFragmentManager(): FragmentManager {
        try {
            return FragmentManager.findFragment<Fragment>(container).childFragmentManager
        } catch (e: IllegalStateException) {
            // not inside a fragment's view: the activity holds the pages
        }
        var context = container.context
        while (context !is FragmentActivity && context is ContextWrapper)
            context = context.baseContext
        return (context as FragmentActivity).supportFragmentManager
    }
}
