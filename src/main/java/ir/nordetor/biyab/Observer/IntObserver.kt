package ir.nordetor.biyab.Observer

import com.talrafen.commontools.Observers.ObserverListContainer

/**
 * Sends an Int to the observers of one named channel. The private constructor means instances
 * come only from the observers container, one per channel name.
 */
class IntObserver private constructor() {
    companion object {
        private val observers = ObserverListContainer<IntObserver> { IntObserver() }

        fun getInstance(id: String): IntObserver {
            return observers.getInstance(id)
        }
    }

    private val intDataObservers = ArrayList<IntDataObserver>()

    fun addObserver(intDataObserver: IntDataObserver) {
        if (!intDataObservers.contains(intDataObserver))
            intDataObservers.add(intDataObserver)
    }

    fun removeObserver(intDataObserver: IntDataObserver) {
        intDataObservers.remove(intDataObserver)
    }

    fun informObservers(intData: Int) {
        // A copy, because observers often add or remove themselves while being told.
        for (intDataObserver in ArrayList(intDataObservers))
            intDataObserver.onDataChanged(intData)
    }

    interface IntDataObserver {
        fun onDataChanged(intData: Int)
    }
}
