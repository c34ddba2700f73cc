/*
 * Shows a paged list of place rows built from PlaceModel records, using the same list layout,
 * request type and lazy-loading helper. Once the view exists it sets the texts and back button,
 * registers as an observer of a PlaceRequest, and lets LazyLoaderHelper drive the requests for
 * each load. Answers arrive in getPlace, which copies each record into listMyPlace and creates the
 * adapter once per view or refreshes it. onDestroyView drops the observer, the adapter and the
 * rows.
 */
package ir.nordetor.biyab.Fragment.Profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.LazyLoaderHelper
import ir.nordetor.biyab.ListItem.Place.MyPlaceItem
import ir.nordetor.biyab.Model.FilterModel
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.R
import ir.nordetor.biyab.UiWebServiceHelper.PlaceRequest

class MyPlaceFragment : Fragment(), PlaceRequest.GetPlace {
    /**
     * Backing list the adapter reads from; it belongs to the fragment and is emptied only in
     * onDestroyView.
     */
    private val listMyPlace = mutableListOf<MyPlaceItem>()
    private var adapter: RecyclerViewDataItemAdapter<*>? = null
    /**
     * Built on the first sendRequest and reused by later views, which register on it again.
     */
    private var apiGetListPlace: PlaceRequest? = null
    private var contentView: View? = null
    /**
     * Lives with the fragment, and each new view restarts it through initAndStart.
     */
    private val lazyLoaderHelper = LazyLoaderHelper()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_any_list, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These steps look up views with requireView(), so they must come after onCreateView has
        // returned the layout.
        initilize()
        onClick()
        sendRequest()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The gone view takes no more pages, and the next view starts the list again from page 1
        // with an adapter of its own.
        apiGetListPlace?.removeObserver(this)
        adapter = null
        listMyPlace.clear()
    }

    private fun initilize() {
        requireView().findViewById<AppCompatTextView>(R.id.txtTitle).text = context!!.resources.getString(R.string.my_place)
        requireView().findViewById<AppCompatTextView>(R.id.txtNothing).text = context!!.resources.getString(R.string.error_no_item_me_place)
    }

    private fun onClick() {
        requireView().findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener { Beeyab.fragmentManagerV4.popBackStack() }
    }

    private fun sendRequest() {
        if (apiGetListPlace == null) {
            apiGetListPlace = PlaceRequest()
        }
        apiGetListPlace?.addObserver(this)
        // The helper calls this block for each load it wants, and its value is sent as text in the
        // fourth argument, next to "owner". The progress bar is shown here and hidden when
        // getPlace answers.
        lazyLoaderHelper.initAndStart(true, requireView().findViewById(R.id.recyclerView)) {
            requireView().findViewById<SmoothProgressBar>(R.id.progress)?.visibility = View.VISIBLE
            apiGetListPlace?.sendRequestGetPlace("5", "", "", it.toString(), "owner", "", FilterModel())!!
        }
    }

    /**
     * A null list ends lazy loading. The empty message appears only when no row has been added
     * yet, so an earlier non-empty page keeps it hidden.
     */
    override fun getPlace(list: MutableList<PlaceModel>?) {
        requireView().findViewById<SmoothProgressBar>(R.id.progress)?.visibility = View.GONE

        if (list == null) {
            if (listMyPlace.size == 0)
                requireView().findViewById<AppCompatTextView>(R.id.txtNothing)?.visibility = View.VISIBLE
            lazyLoaderHelper.finishedLazyLoading()
            return
        }

        requireView().findViewById<AppCompatTextView>(R.id.txtNothing).visibility = View.GONE
        // Signals the helper that this page is in, so it may ask for the next.
        lazyLoaderHelper.serviceLoaded()
        var i = 0
        val size = list.size
        while (i < size) {
            val myPlaceModel = PlaceModel()
            // Null text fields turn into empty strings, while rate, levels_2 and url_pictures are
            // copied unchanged; fields not listed keep PlaceModel's defaults.
            myPlaceModel.pelak = list[i].pelak ?: ""
            myPlaceModel.name = list[i].name ?: ""
            myPlaceModel.address = list[i].address ?: ""
            myPlaceModel.geo_point = list[i].geo_point ?: ""
            myPlaceModel.rate = list[i].rate
            myPlaceModel.comments_count = list[i].comments_count ?: ""
            myPlaceModel.levels_2 = list[i].levels_2
            myPlaceModel.url_pictures = list[i].url_pictures
            // Rows accumulate across pages; the list is cleared only when the view goes.
            listMyPlace.add(MyPlaceItem(myPlaceModel))
            i++
        }

        // The adapter is created once per view over listMyPlace, so later pages only need
        // notifyDataSetChanged.
        if (adapter == null) {
            adapter = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(
                    requireView().findViewById(R.id.recyclerView), listMyPlace)
        }
        // Called whether or not the adapter was just made, so appended rows always appear.
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Place rows come only through getPlace, so the other GetPlace callbacks are left empty.
     */
    override fun getInfoPlace(placeModel: PlaceModel) {}

    override fun getMyCommentPlace(list: MutableList<PlaceModel>?) {}
}
