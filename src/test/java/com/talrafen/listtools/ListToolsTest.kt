/*
 * Robolectric tests of ViewGroupSwitcher with ViewContainerFragment pages, of
 * RecyclerViewDataItemAdapter rows and of StringListSlidingMenue. Page counts its onPageShow calls
 * and Row counts its onShowItem calls, so the asserts can tell how often each was shown.
 * SwitcherActivity adds its pages in onCreate and shows page 1. The second of those pages is a
 * PagesPage, which runs its own switcher inside a container that has the activity's container id.
 * Each test builds its activity, lays views out at a fixed size where rows must exist, and checks
 * visibility, counts, parents and callbacks.
 */
package com.talrafen.listtools

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.talrafen.calendarview.Fragments.CalendarFragments.StringListSlidingMenue
import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.DataItem.DataItemBase
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewGroupSwitcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * One id is used for both the activity's container and PagesPage's inner one on purpose, so the
 * nesting test can check that inner pages go under the page's own container.
 */
private val CONTAINER_ID = View.generateViewId()

open class Page : ViewContainerFragment() {
    var shown = 0
    // simple_list_item_1 inflates a single TextView.
    override val viewRes: Int get() = android.R.layout.simple_list_item_1
    override fun onPageShow() { shown++ }
}

/** A page with its own switcher in a container of the same id as the activity's, as NewPlaceFragment. */
class PagesPage : Page() {
    val inner = listOf(Page(), Page())
    /**
     * The outer FrameLayout is the page's view; the inner one is the container its switcher fills.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { addView(FrameLayout(context).apply { id = CONTAINER_ID }) }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Showing inner page 1 leaves inner page 0 hidden and never shown, the 0 and 1 counts
        // checked later.
        ViewGroupSwitcher(view.findViewById(CONTAINER_ID)!!).apply { inner.forEach { addView(it) }; showView(1) }
    }
}

/** Builds its pages in onCreate, before any view exists, as MainActivity and LoginActivity do. */
class SwitcherActivity : AppCompatActivity() {
    /**
     * Created as properties, before onCreate and before any view exists.
     */
    val pages = listOf(Page(), PagesPage())
    lateinit var switcher: ViewGroupSwitcher
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = CONTAINER_ID })
        switcher = ViewGroupSwitcher(findViewById(CONTAINER_ID)!!)
        pages.forEach { switcher.addView(it) }
        switcher.showView(1)
    }
}

class Row(val text: String) : DataItemBase<Any>(android.R.layout.simple_list_item_1) {
    var shown = 0
    /**
     * The cast holds because simple_list_item_1's root is a TextView.
     */
    override fun initializeView(view: View?) { (view as TextView).text = text }
    override fun onShowItem() { shown++ }
}

@RunWith(RobolectricTestRunner::class)
class ListToolsTest {

    /**
     * An exact 320 by 480 measure and layout makes the RecyclerView create and bind its rows
     * without a real window pass.
     */
    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 320, 480)
    }

    @Test
    fun showingAPageCallsOnPageShowAndMovesCurrentItem() {
        val activity = Robolectric.buildActivity(SwitcherActivity::class.java).setup().get()
        val (first, second) = activity.pages
        assertEquals(1, activity.switcher.currentItem)
        // After setup only page 1 was shown and page 0's view is GONE.
        assertEquals(listOf(0, 1), listOf(first.shown, second.shown))
        assertEquals(View.GONE, first.requireView().visibility)
        activity.switcher.showView(0)
        assertEquals(0, activity.switcher.currentItem)
        // showView(0) shows page 0 once and hides page 1 without calling its onPageShow again.
        assertEquals(listOf(1, 1), listOf(first.shown, second.shown))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(first.requireView().visibility, second.requireView().visibility))
    }

    @Test
    fun aPageInsideAPageGoesIntoItsOwnContainer() {
        val page = Robolectric.buildActivity(SwitcherActivity::class.java).setup().get().pages[1] as PagesPage
        val (hidden, shown) = page.inner
        // The shown inner page sits in the container found under the outer page's view, and the
        // outer page is its parent fragment.
        assertSame(page.requireView().findViewById(CONTAINER_ID), shown.requireView().parent)
        assertSame(page, shown.parentFragment)
        assertEquals(listOf(0, 1), listOf(hidden.shown, shown.shown))
    }

    @Test
    fun adapterBindsEachRowAndFollowsTheCallersList() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val recyclerView = RecyclerView(activity).also { activity.setContentView(it) }
        val rows = mutableListOf(Row("a"), Row("b"))
        // rows is the caller's own list; adding to it and calling notifyDataSetChanged is enough
        // for the third row to appear, so the adapter reads that list.
        val adapter = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(recyclerView, rows)
        layout(recyclerView)
        assertEquals(listOf("a", "b"), (0 until recyclerView.childCount).map { (recyclerView.getChildAt(it) as TextView).text.toString() })
        // Each bound row keeps its view, here the RecyclerView's first child.
        assertSame(recyclerView.getChildAt(0), rows[0].view)
        rows.add(Row("c"))
        adapter.notifyDataSetChanged()
        layout(recyclerView)
        assertEquals("c", (recyclerView.getChildAt(2) as TextView).text.toString())
        // Binding row c called its onShowItem once.
        assertEquals(1, rows[2].shown)
        recyclerView.adapter = null
        // Removing the adapter clears the rows' views.
        assertNull(rows[0].view)
    }

    @Test
    fun slidingMenuListsItsTitlesAndReportsTheChosenOne() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var chosen = -1
        val menu = StringListSlidingMenue().apply {
            setTitleList(listOf("image", "video"))
            setSelectListener(object : StringListSlidingMenue.ItemSelectedListener { override fun onItemSelected(position: Int) { chosen = position } })
        }
        // Idling the looper lets the dialog fragment be added and its view created.
        menu.show(activity.supportFragmentManager)
        shadowOf(Looper.getMainLooper()).idle()
        // The menu's view is itself the RecyclerView of titles; clicking row 1 reports position 1
        // and dismisses the dialog.
        val list = menu.requireView() as RecyclerView
        layout(list)
        list.getChildAt(1).performClick()
        assertEquals(1, chosen)
        assertEquals(false, menu.dialog.isShowing)
    }
}
