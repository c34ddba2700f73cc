package ir.nordetor.biyab.Helper

import androidx.recyclerview.widget.RecyclerView

/**
 * Pages a RecyclerView: asks for page 1 at once, then for the next page each time the list is
 * scrolled to its end, one request at a time (serviceLoaded() ends one), until
 * finishedLazyLoading().
 */
class LazyLoaderHelper {
    private var recyclerView: RecyclerView? = null
    private var vertical = true
    private var load: ((page: Int) -> Unit)? = null
    private var page = 0
    private var loading = false
    private var finished = false

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // Also called after a layout that shows other rows, so a page too short to scroll
        // brings the next one.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val atEnd = if (vertical) !recyclerView.canScrollVertically(1) else !recyclerView.canScrollHorizontally(1)
            if (atEnd)
                loadNextPage()
        }
    }

    /** Binds to recyclerView (vertical or horizontal scrolling) and starts again from page 1. */
    fun initAndStart(vertical: Boolean, recyclerView: RecyclerView, load: (page: Int) -> Unit) {
        this.recyclerView?.removeOnScrollListener(scrollListener)
        this.recyclerView = recyclerView
        this.vertical = vertical
        this.load = load
        page = 0
        loading = false
        finished = false
        recyclerView.addOnScrollListener(scrollListener)
        loadNextPage()
    }

    fun serviceLoaded() {
        loading = false
    }

    fun finishedLazyLoading() {
        finished = true
        loading = false
    }

    private fun loadNextPage() {
        if (loading || finished)
            return
        loading = true
        page++
        load?.invoke(page)
    }
}
