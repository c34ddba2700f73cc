/*
 * Shows a paged list of comment rows built from PlaceModel records, in the shared
 * fragment_any_list layout. onViewCreated fills the title and empty-state texts, wires the back
 * button, then registers the fragment as an observer of a PlaceRequest and starts LazyLoaderHelper
 * on the recycler view. Each load the helper asks for shows the progress bar and sends a request,
 * and the answer comes back in getMyCommentPlace. That callback copies each record into
 * listMyComment and builds or refreshes the adapter, and a null answer ends lazy loading.
 * onDestroyView removes the observer and clears the list so a new view starts empty.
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
import ir.nordetor.biyab.ListItem.Place.CommentItem
import ir.nordetor.biyab.Model.FilterModel
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.R
import ir.nordetor.biyab.UiWebServiceHelper.PlaceRequest

class MyCommentFragment : Fragment(), PlaceRequest.GetPlace {
    /**
     * Backing list handed to the adapter; it lives as long as the fragment, so only onDestroyView
     * empties it.
     */
    private val listMyComment = mutableListOf<CommentItem>()

    private var contentView: View? = null
    /**
     * Created lazily in sendRequest and kept across views, so a recreated view reuses the same
     * PlaceRequest and registers on it again after onDestroyView removed it.
     */
    private var apiGetListComment: PlaceRequest? = null
    private var adapter: RecyclerViewDataItemAdapter<*>? = null
    /**
     * One helper per fragment instance; initAndStart is called again for every new view.
     */
    private val lazyLoaderHelper = LazyLoaderHelper()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_any_list, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initilize and onClick use requireView(), which only works once onCreateView has returned
        // the view, so they run here rather than in onCreateView.
        initilize()
        onClick()
        sendRequest()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The gone view takes no more pages, and the next view starts the list again from page 1
        // with an adapter of its own.
        apiGetListComment?.removeObserver(this)
        adapter = null
        listMyComment.clear()
    }

    private fun sendRequest() {
        if (apiGetListComment == null) {
            apiGetListComment = PlaceRequest()
        }
        apiGetListComment?.addObserver(this)
        // The helper calls this block with a value that goes into the request, as text, in the
        // fourth position; the other arguments are passed as they stand. The progress bar is shown
        // before each request and hidden again in the callback.
        lazyLoaderHelper.initAndStart(true, requireView().findViewById(R.id.recyclerView)) {
            requireView().findViewById<SmoothProgressBar>(R.id.progress)?.visibility = View.VISIBLE
            apiGetListComment?.sendRequestGetPlace("4", "", "", it.toString(), "", "", FilterModel())!!
        }
    }

    private fun initilize() {
        requireView().findViewById<AppCompatTextView>(R.id.txtTitle).text = context!!.resources.getString(R.string.my_commnet)
        requireView().findViewById<AppCompatTextView>(R.id.txtNothing).text = context!!.resources.getString(R.string.error_no_item_me_comment)
    }

    private fun onClick() {
        requireView().findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener { Beeyab.fragmentManagerV4.popBackStack() }
    }

    /**
     * A null list means nothing more is coming. The empty message shows only if no row was ever
     * added: a first page of 10 rows followed by null keeps it hidden, while a null first answer
     * shows it.
     */
    override fun getMyCommentPlace(list: MutableList<PlaceModel>?) {
        requireView().findViewById<SmoothProgressBar>(R.id.progress)?.visibility = View.GONE

        if (list == null) {
            if (listMyComment.size == 0)
                requireView().findViewById<AppCompatTextView>(R.id.txtNothing)?.visibility = View.VISIBLE
            lazyLoaderHelper.finishedLazyLoading()
            return
        }

        requireView().findViewById<AppCompatTextView>(R.id.txtNothing).visibility = View.GONE
        // Tells the helper the page arrived, so it can ask for the next one.
        lazyLoaderHelper.serviceLoaded()
        var i = 0
        val size = list.size
        while (i < size) {
            // Only the part before the first space is kept as the date, so "a b" becomes "a"; a
            // value with no space is kept whole.
            val dateTime = list[i].pps_date.split(" ")

            val myPlaceModel = PlaceModel()
            // Null text fields become empty strings; rate, levels_2 and url_pictures are copied as
            // they are.
            myPlaceModel.pelak = list[i].pelak ?: ""
            myPlaceModel.name = list[i].name ?: ""
            myPlaceModel.level1_name = list[i].level1_name ?: ""
            myPlaceModel.level1_id = list[i].level1_id ?: ""
            myPlaceModel.level2_name = list[i].level2_name ?: ""
            myPlaceModel.level2_id = list[i].level2_id ?: ""
            myPlaceModel.rate = list[i].rate
            myPlaceModel.comments_count = list[i].comments_count ?: ""
            myPlaceModel.pps_id = list[i].pps_id ?: ""
            myPlaceModel.levels_2 = list[i].levels_2
            myPlaceModel.pps_text = list[i].pps_text ?: ""
            myPlaceModel.pps_date = dateTime[0]
            myPlaceModel.url_pictures = list[i].url_pictures
            // Rows are appended, and cleared only when the view goes, so each page adds to the
            // earlier ones.
            listMyComment.add(CommentItem(myPlaceModel))
            i++
        }

        // The adapter is built once per view over listMyComment; later pages change that same
        // list and rely on notifyDataSetChanged.
        if (adapter == null) {
            adapter = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(
                    requireView().findViewById(R.id.recyclerView), listMyComment)
        }
        // Runs for a new adapter and an existing one alike, so rows added to the shared list
        // always show.
        adapter!!.notifyDataSetChanged()

    }

    /**
     * Only getMyCommentPlace fills this screen, so the other GetPlace callbacks do nothing.
     */
    override fun getInfoPlace(placeModel: PlaceModel) {}


    override fun getPlace(records: MutableList<PlaceModel>?) {}
}
