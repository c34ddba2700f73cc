/*
 * Checks LazyLoaderHelper's paging against a real RecyclerView 200 px high with rows of 50 px;
 * every page it asks for is recorded in pages. initAndStart asks for page 1 at once, and
 * pageArrives adds 10 rows, calls serviceLoaded and lays the list out. After that, only scrolling
 * to the end asks for the next page. The tests check that nothing is asked in the middle of the
 * list, nothing while a page is loading, and nothing after finishedLazyLoading until initAndStart
 * runs again.
 */
package ir.nordetor.biyab.Helper

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LazyLoaderHelperTest {
    private lateinit var recyclerView: RecyclerView
    /**
     * Backs getItemCount; pageArrives raises it 10 at a time.
     */
    private var rows = 0
    private val pages = ArrayList<Int>()
    private val helper = LazyLoaderHelper()

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(100, 50) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = rows
        }
        activity.setContentView(recyclerView, ViewGroup.LayoutParams(100, 200))
        // The callback gets the number of the page to load.
        helper.initAndStart(true, recyclerView) { pages.add(it) }
    }

    /** A page of 10 rows of 50 px arrives in a list 200 px high. */
    private fun pageArrives() {
        rows += 10
        recyclerView.adapter!!.notifyDataSetChanged()
        helper.serviceLoaded()
        // Measured and laid out by hand, since nothing draws in the test; without this the rows
        // have no views and a scroll cannot reach the end.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 100, 200)
    }

    /**
     * 100000 px is far past 10 rows of 50 px, so the list stops at its last row.
     */
    private fun scrollToEnd() = recyclerView.scrollBy(0, 100000)

    @Test
    fun asksFirstPageAtOnceAndNextOnlyAtTheEnd() {
        assertEquals(listOf(1), pages)
        pageArrives()
        // 10 rows make 500 px in a 200 px list, so 300 px can scroll; 100 px leaves it short of
        // the end.
        recyclerView.scrollBy(0, 100)
        assertEquals(listOf(1), pages)
        scrollToEnd()
        assertEquals(listOf(1, 2), pages)
    }

    @Test
    fun asksNoPageWhileOneIsLoading() {
        pageArrives()
        scrollToEnd()
        // Back up and to the end again while page 2 has not arrived yet.
        recyclerView.scrollBy(0, -100)
        scrollToEnd()
        assertEquals(listOf(1, 2), pages)
        pageArrives()
        scrollToEnd()
        assertEquals(listOf(1, 2, 3), pages)
    }

    @Test
    fun stopsAfterFinishedLazyLoadingUntilStartedAgain() {
        pageArrives()
        helper.finishedLazyLoading()
        scrollToEnd()
        assertEquals(listOf(1), pages)
        helper.initAndStart(true, recyclerView) { pages.add(it) }
        // Starting again asks for page 1 again.
        assertEquals(listOf(1, 1), pages)
    }
}
