/*
 * Drives a five-tab bottom bar (home, new place, search, around me, profile) inside a given view
 * by swapping each tab's circle and icon drawables so one tab looks selected, and reports the
 * chosen tab's view id to a listener. A tab changes either when the user taps its RelativeLayout
 * or when an integer index is posted to the shared "pageDrawer" IntObserver. Both paths run the
 * same steps in order: unSelected resets the other four tabs, the listener is told, and then the
 * chosen tab gets the blue circle and its selected icon. The constructor wires the click handlers
 * and registers with the observer, so the listener must be set before any index is posted.
 */
package ir.nordetor.biyab.Helper

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView

import ir.nordetor.biyab.Activity.R as ActivityR
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.DataHolder

/**
 * Implements both the click callback and the IntObserver callback, so one object reacts to taps
 * and to indices posted from elsewhere.
 */
class BottomNavigationHelper(private var context: Context, view: View) : View.OnClickListener, IntObserver.IntDataObserver {
    /**
     * Root of the bar. unSelected and onDataChanged look up every circle and icon through it, so
     * all ten image ids must sit inside it.
     */
    private val view: View
    /**
     * Null until setOnSelectedNavigation is called. onClick checks it, but onDataChanged
     * dereferences it with !!.
     */
    private var onSelectedNavigation: OnSelectedNavigation? = null
    private fun initilize() {
        // Registers during construction, before a listener can be set. From here on, any post to
        // "pageDrawer" reaches onDataChanged.
        IntObserver.getInstance("pageDrawer").addObserver(this)
        // All five tab containers share this one listener, and onClick tells them apart by view
        // id.
        view.findViewById<RelativeLayout>(R.id.rlHome).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.rlNewPlace).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.rlSearch).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.rlAroundMe).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.rlProfile).setOnClickListener(this)
    }

    /**
     * The parameter named view shadows the field, so the findViewById calls in each branch search
     * only inside the clicked tab container, and each tab's circle and icon must be its
     * descendants. Tapping the tab that is already selected still resets the others and calls the
     * listener again.
     */
    override fun onClick(view: View) {
        // Clicks are ignored until a listener is set and DataHolder.showCaseStep exceeds 5.
        if (onSelectedNavigation != null && DataHolder.showCaseStep > 5) {
            // Ids other than the five tab containers fall through without any change.
            when (view.id) {
                ActivityR.id.rlAroundMe -> {
                    unSelected(ActivityR.id.rlAroundMe)
                    // The listener receives the tab container's view id, not an index, and is
                    // called before the tab's own images switch.
                    onSelectedNavigation!!.onSelected(ActivityR.id.rlAroundMe)
                    view.findViewById<AppCompatImageView>(R.id.circleAroundMe).setImageResource(R.drawable.circle_blue_navigation)
                    view.findViewById<AppCompatImageView>(R.id.imgAroundMe).setImageResource(R.drawable.ic_araoud_me_selected)
                }
                ActivityR.id.rlHome -> {
                    unSelected(ActivityR.id.rlHome)
                    onSelectedNavigation!!.onSelected(ActivityR.id.rlHome)
                    view.findViewById<AppCompatImageView>(R.id.imgCircle).setImageResource(R.drawable.circle_blue_navigation)
                    view.findViewById<AppCompatImageView>(R.id.imgHome).setImageResource(R.drawable.ic_home_selected)
                }
                ActivityR.id.rlNewPlace -> {
                    unSelected(ActivityR.id.rlNewPlace)
                    onSelectedNavigation!!.onSelected(ActivityR.id.rlNewPlace)
                    view.findViewById<AppCompatImageView>(R.id.circleNewPlace).setImageResource(R.drawable.circle_blue_navigation)
                    view.findViewById<AppCompatImageView>(R.id.imgNewPlace).setImageResource(R.drawable.ic_new_place_selected)
                }
                ActivityR.id.rlProfile -> {
                    unSelected(ActivityR.id.rlProfile)
                    onSelectedNavigation!!.onSelected(ActivityR.id.rlProfile)
                    view.findViewById<AppCompatImageView>(R.id.circleProfile).setImageResource(R.drawable.circle_blue_navigation)
                    view.findViewById<AppCompatImageView>(R.id.imgProfile).setImageResource(R.drawable.ic_profile_selected)
                }
                ActivityR.id.rlSearch -> {
                    unSelected(ActivityR.id.rlSearch)
                    onSelectedNavigation!!.onSelected(ActivityR.id.rlSearch)
                    view.findViewById<AppCompatImageView>(R.id.circleSearch).setImageResource(R.drawable.circle_blue_navigation)
                    view.findViewById<AppCompatImageView>(R.id.imgSearch).setImageResource(R.drawable.ic_search_selected)
                }
            }
        }
    }

    // Resets every tab except the selected one to its unselected look
    private fun unSelected(idSelected: Int) {
        // Each check compares against a tab container id, so an id that matches none of them
        // resets all five tabs. The selected tab's images are left as they were for the caller to
        // set. For example, unSelected(rlSearch) rewrites eight image resources, two for each of
        // home, new place, around me and profile.
        if (idSelected != ActivityR.id.rlHome) {
            view.findViewById<AppCompatImageView>(R.id.imgCircle).setImageResource(R.drawable.circle_white_gray)
            view.findViewById<AppCompatImageView>(R.id.imgHome).setImageResource(R.drawable.ic_home_unselected)
        }
        if (idSelected != ActivityR.id.rlNewPlace) {
            view.findViewById<AppCompatImageView>(R.id.circleNewPlace).setImageResource(R.drawable.circle_white_gray)
            view.findViewById<AppCompatImageView>(R.id.imgNewPlace).setImageResource(R.drawable.ic_new_place_unselected)
        }
        if (idSelected != ActivityR.id.rlSearch) {
            view.findViewById<AppCompatImageView>(R.id.circleSearch).setImageResource(R.drawable.circle_white_gray)
            view.findViewById<AppCompatImageView>(R.id.imgSearch).setImageResource(R.drawable.ic_search_unselected)
        }
        if (idSelected != ActivityR.id.rlAroundMe) {
            view.findViewById<AppCompatImageView>(R.id.circleAroundMe).setImageResource(R.drawable.circle_white_gray)
            view.findViewById<AppCompatImageView>(R.id.imgAroundMe).setImageResource(R.drawable.ic_araoud_me_unselected)
        }
        if (idSelected != ActivityR.id.rlProfile) {
            view.findViewById<AppCompatImageView>(R.id.circleProfile).setImageResource(R.drawable.circle_white_gray)
            view.findViewById<AppCompatImageView>(R.id.imgProfile).setImageResource(R.drawable.ic_profile_unselect)
        }
    }

    /**
     * Stores a single listener, so a later call replaces the earlier one.
     */
    fun setOnSelectedNavigation(onSelectedNavigation: OnSelectedNavigation) {
        this.onSelectedNavigation = onSelectedNavigation
    }

    /**
     * As both onClick and onDataChanged call it, position carries the selected tab container's
     * view id from ActivityR.id.
     */
    interface OnSelectedNavigation {
        fun onSelected(position: Int)
    }

    // Selects a tab from the index posted to the "pageDrawer" observer
    override fun onDataChanged(intData: Int) {
        // The index mapping runs in reverse of the registration order in initilize: 0 is profile,
        // 1 around me, 2 search, 3 new place and 4 home, and any other value changes nothing.
        // Unlike onClick, this path does not check DataHolder.showCaseStep. For example, posting 2
        // resets the other four tabs, sends rlSearch's id to the listener, then paints the search
        // circle blue.
        when (intData) {
            0 -> {
                unSelected(ActivityR.id.rlProfile)
                // There is no null check before !!, so this throws a NullPointerException if an
                // index arrives before a listener has been set.
                onSelectedNavigation!!.onSelected(ActivityR.id.rlProfile)
                view.findViewById<AppCompatImageView>(R.id.circleProfile).setImageResource(R.drawable.circle_blue_navigation)
                view.findViewById<AppCompatImageView>(R.id.imgProfile).setImageResource(R.drawable.ic_profile_selected)
            }
            1 -> {
                unSelected(ActivityR.id.rlAroundMe)
                onSelectedNavigation!!.onSelected(ActivityR.id.rlAroundMe)
                view.findViewById<AppCompatImageView>(R.id.circleAroundMe).setImageResource(R.drawable.circle_blue_navigation)
                view.findViewById<AppCompatImageView>(R.id.imgAroundMe).setImageResource(R.drawable.ic_araoud_me_selected)
            }
            2 -> {
                unSelected(ActivityR.id.rlSearch)
                onSelectedNavigation!!.onSelected(ActivityR.id.rlSearch)
                view.findViewById<AppCompatImageView>(R.id.circleSearch).setImageResource(R.drawable.circle_blue_navigation)
                view.findViewById<AppCompatImageView>(R.id.imgSearch).setImageResource(R.drawable.ic_search_selected)
            }
            3 -> {
                unSelected(ActivityR.id.rlNewPlace)
                onSelectedNavigation!!.onSelected(ActivityR.id.rlNewPlace)
                view.findViewById<AppCompatImageView>(R.id.circleNewPlace).setImageResource(R.drawable.circle_blue_navigation)
                view.findViewById<AppCompatImageView>(R.id.imgNewPlace).setImageResource(R.drawable.ic_new_place_selected)
            }
            4 -> {
                unSelected(ActivityR.id.rlHome)
                onSelectedNavigation!!.onSelected(ActivityR.id.rlHome)
                // Home's circle uses imgCircle rather than a circle-prefixed id, the same id
                // unSelected resets for home.
                view.findViewById<AppCompatImageView>(R.id.imgCircle).setImageResource(R.drawable.circle_blue_navigation)
                view.findViewById<AppCompatImageView>(R.id.imgHome).setImageResource(R.drawable.ic_home_selected)
            }
        }
    }

    /**
     * The field is assigned before initilize() because initilize() reads it. This also registers
     * the helper with the shared "pageDrawer" observer during construction (the host activity
     * removes it in onDestroy).
     */
    init {
        this.view = view
        initilize()
    }
}
