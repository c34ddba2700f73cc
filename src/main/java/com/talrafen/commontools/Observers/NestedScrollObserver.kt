/*
 * Shares one observer per NestedScrollView and keeps them in a static container keyed by the
 * view's hashCode string. getInstance attaches a scroll listener to the view, and that listener
 * forwards each scroll change to every registered OnScrollChangeListener. When the last listener
 * is removed, the instance is dropped from the container, so the next getInstance for that view
 * creates a new one.
 */
package com.talrafen.commontools.Observers

import androidx.core.widget.NestedScrollView

class NestedScrollObserver : CommandObserver<NestedScrollView.OnScrollChangeListener>() {


    companion object {
        private val observers = ObserverListContainer { NestedScrollObserver() }

        fun getInstance(nestedScrollView: NestedScrollView): NestedScrollObserver {
            val instanse = observers.getInstance(nestedScrollView.hashCode().toString())
            // This runs on every call, even for a cached instance, and replaces any scroll
            // listener already set on the view.
            instanse.setNestedScroll(nestedScrollView)
            return instanse
        }

        fun removeNestedScrollObserver(nestedScrollView: NestedScrollView) {
            observers.remove(nestedScrollView.hashCode().toString())
        }
    }

    /**
     * getInstance sets this before returning, so removeObserver can rely on it.
     */
    lateinit var nestedScrollView: NestedScrollView

    private fun setNestedScroll(nestedScrollView: NestedScrollView) {
        this.nestedScrollView = nestedScrollView
        nestedScrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                informObservers { onScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY) }
            }

        })


    }

    override fun removeObserver(observer: NestedScrollView.OnScrollChangeListener) {
        super.removeObserver(observer)
        // The view's own scroll listener is left in place after this removal.
        if (observersCount == 0) {
            removeNestedScrollObserver(nestedScrollView)
        }
    }


}
