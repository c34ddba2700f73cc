/*
 * Sends a FilterModel to every registered SetFilter through one shared instance that is created on
 * first use.
 */
package ir.nordetor.biyab.Observer

import com.talrafen.commontools.ObserverBase.StatefullObserverHandler

import ir.nordetor.biyab.Model.FilterModel

class FilterObserver :
    StatefullObserverHandler<FilterObserver.SetFilter, FilterModel>() {
    companion object {
        private var filterObserver: FilterObserver? = null
        fun getInstance(): FilterObserver
            {
                if (filterObserver == null) filterObserver = FilterObserver()
                return filterObserver!!
            }
    }

    /**
     * Both arguments are forced non-null, so a null listener or model throws NullPointerException.
     */
    override fun informObserverInternal(filter: SetFilter?, filterModle: FilterModel?) {
        filter!!.applyFilter(filterModle!!)
    }


    interface SetFilter {
        fun applyFilter(filter: FilterModel)
    }
}
