/*
 * Shows the user's registered places as a list that loads page by page. onViewCreated sets the
 * title and empty text, wires the back button, then sendRequest subscribes the fragment to a
 * PlaceRequest and starts LazyLoaderHelper, whose page callback shows the progress bar and
 * requests that page. Each result comes back through getPlace, which hides the progress bar and
 * either ends lazy loading on null or appends copies of the places to listMyPlace and refreshes
 * the adapter. The RecyclerView, its adapter and listMyPlace all belong to the current view.
 */
package ir.nordetor.biyab.Fragment.Profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.DataItem.DataItemBase

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.LazyLoaderHelper
import ir.nordetor.biyab.ListItem.Place.MyPlaceItem
import ir.nordetor.biyab.Model.FilterModel
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.R
import ir.nordetor.biyab.UiWebServiceHelper.PlaceRequest

class RegisteredPlaceFragment : Fragment(),PlaceRequest.GetPlace {
    /**
     * Created on first use in sendRequest and kept for the fragment's lifetime. The fragment is
     * added as an observer each time a view is created and removed in onDestroyView.
     */
    private var apiGetListPlace: PlaceRequest? = null
    /**
     * Items from all pages build up here and are cleared only when the view goes, so each page
     * extends the list.
     */
    private val listMyPlace = ArrayList<MyPlaceItem>()
    private var contentView: View? = null
    private var adapter: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    /**
     * Lives as long as the fragment. getPlace calls serviceLoaded after a non-null page and
     * finishedLazyLoading after a null one.
     */
    private val lazyLoaderHelper = LazyLoaderHelper()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_any_list, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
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
        // The !! calls assume a live view and context. That holds here because this runs only from
        // onViewCreated.
        view!!.findViewById<AppCompatTextView>(R.id.txtTitle).text = context!!.resources.getString(R.string.save_place)
        view!!.findViewById<AppCompatTextView?>(R.id.txtNothing)?.text = context!!.resources.getString(R.string.error_no_item_me_place)

    }

    private fun onClick() {
        view!!.findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener { Beeyab.fragmentManagerV4.popBackStack() }
    }

    private fun sendRequest() {
        if(apiGetListPlace == null){
            apiGetListPlace = PlaceRequest()
        }
        // The fragment subscribes before initAndStart, so the result of the first page has an
        // observer to reach.
        apiGetListPlace?.addObserver(this)

        // The helper calls this lambda with the page number it wants. The number is sent as a
        // string, so page 2 becomes "2". The progress bar shown here is hidden again in getPlace.
        lazyLoaderHelper.initAndStart(true,view!!.findViewById<RecyclerView>(R.id.recyclerView),{ page: Int ->
            view!!.findViewById<SmoothProgressBar>(R.id.progress)?.visibility = View.VISIBLE
            apiGetListPlace?.sendRequestGetPlace("5", "", "",page.toString(), "register", "",FilterModel())!!
        })



    }

    override fun getPlace(list: List<PlaceModel?>?) {
        view!!.findViewById<SmoothProgressBar>(R.id.progress)?.visibility = View.GONE
        // A null list stops further loading. The empty message appears only if nothing has loaded
        // yet. For example, null on page 1 shows txtNothing, while null on page 3 keeps the places
        // already shown.
        if (list == null) {
            if (listMyPlace.size == 0) {
                view!!.findViewById<AppCompatTextView?>(R.id.txtNothing)?.visibility = View.VISIBLE
            }

            lazyLoaderHelper.finishedLazyLoading()
            return
        }
        view!!.findViewById<AppCompatTextView?>(R.id.txtNothing)?.visibility = View.GONE
        lazyLoaderHelper.serviceLoaded()

        // Only the listed fields are copied into a new PlaceModel, and missing text fields become
        // empty strings.
        for (i in list.indices) {
            var pps_date = list[i]?.pps_date?.split(" ")
            var placeModel = PlaceModel()
            placeModel.pelak = list[i]?.pelak ?: ""
            placeModel.name = list[i]?.name ?: ""
            placeModel.address = list[i]?.address ?: ""
            placeModel.geo_point = list[i]?.geo_point ?: ""
            placeModel.rate = list[i]!!.rate
            placeModel.comments_count = list[i]?.comments_count ?: ""
            // These two are copied as they are, so they can stay null, unlike the text fields
            // above.
            placeModel.levels_2 = list[i]?.levels_2
            placeModel.url_pictures = list[i]?.url_pictures
            listMyPlace.add(MyPlaceItem(placeModel))
        }
        // The adapter is created once per view, bound to listMyPlace. Later pages append to that
        // same list, so notifyDataSetChanged is enough to show them.
        if (adapter == null && view!!.findViewById<RecyclerView>(R.id.recyclerView) != null) {
            adapter = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(view!!.findViewById(R.id.recyclerView), listMyPlace)
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Only getPlace matters to this fragment. The other PlaceRequest.GetPlace callbacks do
     * nothing.
     */
    override fun getInfoPlace(placeModel: PlaceModel) {
    }

    override fun getMyCommentPlace(list: MutableList<PlaceModel?>?) {
    }


}
