package com.talrafen.listtools.ListTools.ViewGroupSwitcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A page of a ViewGroupSwitcher: a fragment that inflates [viewRes] and hears [onPageShow] each
 * time the switcher shows it.
 *
 * The layout is inflated with the fragment's inflater, so a map <fragment> in a page's layout
 * registers in the page's child FragmentManager (the pages look it up there).
 */
open class ViewContainerFragment : Fragment(), ViewGroupSwitcher.ViewContainer {

    /** The page's layout; a page that builds its own view in onCreateView leaves it 0. */
    open val viewRes: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (viewRes == 0)
            return null
        return inflater.inflate(viewRes, container, false)
    }

    override fun onPageShow() {
    }
}
