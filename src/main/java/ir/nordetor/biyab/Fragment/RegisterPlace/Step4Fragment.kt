/*
 * Fourth step of place registration: once the device has a location fix, it loads places near the
 * place being registered, page by page, and lists them. onViewCreated subscribes to the
 * "StepperRegister" and "checkGPS" IntObserver channels and to a PlaceRequest. It then calls
 * findLocationMe, which waits three seconds for a fix and calls getPlaceData. The lazy loader
 * started there sends each PlaceRequest, and getPlace turns the replies into SimilaryPlaceItem
 * rows in one list shared with the adapter.
 */
package ir.nordetor.biyab.Fragment.RegisterPlace

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.HandlerCompat

import com.google.android.gms.maps.model.LatLng
import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.DataItem.DataItemBase
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Dialog.FaileGPSDialog
import ir.nordetor.biyab.Helper.LazyLoaderHelper
import ir.nordetor.biyab.ListItem.Place.SimilaryPlaceItem
import ir.nordetor.biyab.Model.FilterModel
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.Tools.GPSEnable
import ir.nordetor.biyab.Tools.GetMyLocation
import ir.nordetor.biyab.UiWebServiceHelper.PlaceRequest

import kotlinx.android.synthetic.main.fragment_register_place_step4.*

class Step4Fragment : ViewContainerFragment(), IntObserver.IntDataObserver,
    PlaceRequest.GetPlace {
    // Created once in initilize and reused; the fragment registers as its observer so that replies
    // come back through getPlace.
    private var placeRequest: PlaceRequest? = null
    var latLonMe: LatLng? = null

    // The adapter wraps this same list, so clearing or adding here and then calling
    // notifyDataSetChanged updates the RecyclerView.
    private val listMyPlace: MutableList<SimilaryPlaceItem> = ArrayList()
    private var contentView: View? = null
    private var adapter: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    // Set to 1 in findLocationMe once a usable location has been read.
    var checkFragment = 0
    private var checkedLoaded: Boolean = true
    private val lazyLoaderHelper = LazyLoaderHelper()

    override val viewRes: Int
        get() = R.layout.fragment_register_place_step4

    override fun onDestroy() {

        super.onDestroy()
        // Both channels are singletons keyed by name, so without removal they would keep calling
        // this destroyed fragment.
        IntObserver.getInstance("StepperRegister").removeObserver(this)
        IntObserver.getInstance("checkGPS").removeObserver(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the pending delayed location read tagged with this fragment, so it cannot touch
        // views that no longer exist.
        Beeyab.handler.removeCallbacksAndMessages(this)
    }

    override fun onPageShow() {
        view?.findViewById<AppCompatTextView>(R.id.txtNothing)?.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subscribing first means a later 3 or -20 on these channels can restart the location
        // lookup.
        IntObserver.getInstance("StepperRegister").addObserver(this)
        IntObserver.getInstance("checkGPS").addObserver(this)
        initilize()
        onClick()
        listMyPlace.clear()
        findLocationMe()
    }

    private fun initilize() {
        if (placeRequest == null) {
            placeRequest = PlaceRequest()
        }
        placeRequest?.addObserver(this)

    }

    override fun onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu()
        placeRequest?.removeObserver(this)
    }

    private fun onClick() {
        btnContinue.setOnClickListener {
            // Every StepperRegister observer gets 4, including this fragment, whose onDataChanged
            // ignores any value other than 3 and -20.
            IntObserver.getInstance("StepperRegister").informObservers(4)
        }
    }

    internal fun findLocationMe() {
        if (GPSEnable.isOn(context)) {
            img_no_gps.visibility = View.GONE
            btnTurnOnGps.visibility = View.GONE
            // Give the location provider some time before reading the position. The task is
            // tagged with this fragment, so a newer lookup or onDestroyView drops a pending one.
            Beeyab.handler.removeCallbacksAndMessages(this)
            HandlerCompat.postDelayed(Beeyab.handler, {

                val l = GetMyLocation(Beeyab.context)
                // The coordinates are truncated to Int, so any value between -1 and 1 counts as no
                // fix; for example, latitude 0.7 becomes 0. Retrying from the dialog re-arms the
                // 3000 ms delay.
                if (l.latitude.toInt() == 0 || l.longitude.toInt() == 0) {
                    FaileGPSDialog().showDialog {
                        findLocationMe()
                    }
                } else {
                    latLonMe = LatLng(l.latitude, l.longitude)
                    checkFragment = 1
                    getPlaceData()
                }
            }, this, 3000)
        } else {
            // With GPS off, nothing is requested until a later findLocationMe call finds it on.
            img_no_gps.visibility = View.VISIBLE
            btnTurnOnGps.visibility = View.VISIBLE

        }
    }

    internal fun getPlaceData() {
        // The query position comes from DataHolder.placeModel.geo_point, split at the comma into
        // latitude and longitude, not from latLonMe. A geo_point with no comma makes index 1
        // throw. The value the helper passes in as it is sent as the fourth argument.
        lazyLoaderHelper.initAndStart(true,
            recyclerView
        )
        { it ->
            progressLoadig?.visibility = View.VISIBLE
            placeRequest?.sendRequestGetPlace(
                "3",
                DataHolder.placeModel.geo_point.split(",")[0],
                DataHolder.placeModel.geo_point.split(",")[1],
                it.toString(),
                "",
                DataHolder.placeModel.favorite_category,
                FilterModel()
            )!!
        }
        if (checkedLoaded) {

            checkedLoaded = false
        }


    }

    override fun onDataChanged(intData: Int) {
        // A 3 starts over: it empties the rows and looks up the location again.
        if (intData == 3) {

            listMyPlace.clear()

            // The list was just cleared, so no adapter is created here; only an existing one is
            // refreshed to show the empty list.
            if (adapter == null && listMyPlace.size > 0) {
                adapter = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(
                    recyclerView,
                    listMyPlace
                )
            }
            adapter?.notifyDataSetChanged()
            findLocationMe()
        }

        // A -20 retries the lookup only while nothing has been loaded yet.
        if (intData == -20) {

            if (listMyPlace.size == 0) {
                findLocationMe()
            }

        }

    }

    override fun getMyCommentPlace(records: List<PlaceModel>?) {

    }

    override fun getPlace(placeModelList: List<PlaceModel>?) {
        checkedLoaded = false

        progressLoadig?.visibility = View.GONE

        // A null reply keeps the rows already shown and shows the empty text only when there are
        // none. It then ends lazy loading, so no further pages are requested.
        if (placeModelList == null) {
            if (listMyPlace.size == 0) {
                view?.findViewById<AppCompatTextView>(R.id.txtNothing)?.visibility = View.VISIBLE
            }
            lazyLoaderHelper.finishedLazyLoading()
            return

        } else {
            view?.findViewById<AppCompatTextView>(R.id.txtNothing)?.visibility = View.GONE
        }

        lazyLoaderHelper.serviceLoaded()

        // Each record is copied into a new PlaceModel with null strings replaced by "". Rows are
        // appended, so successive pages accumulate until onDataChanged(3) clears them.
        for (i in placeModelList.indices) {
            val location = placeModelList[i].geo_point.replace(" ", "").split(",")
            val placeModel = PlaceModel()
            placeModel.pelak = placeModelList[i].pelak ?: ""
            placeModel.name = placeModelList[i].name ?: ""
            placeModel.address = placeModelList[i].address ?: ""
            placeModel.geo_point = placeModelList[i].geo_point ?: ""
            placeModel.distance_point = placeModelList[i].distance_point ?: ""
            placeModel.level1_name = placeModelList[i].level1_name ?: ""
            placeModel.level1_id = placeModelList[i].level1_id ?: ""
            placeModel.level2_name = placeModelList[i].level2_name ?: ""
            placeModel.level2_id = placeModelList[i].level2_id ?: ""
            placeModel.levels_2 = placeModelList[i].levels_2
            placeModel.rate = placeModelList[i].rate
            placeModel.comments_count = placeModelList[i].comments_count ?: ""
            placeModel.url_pictures = placeModelList[i].url_pictures
            listMyPlace.add(SimilaryPlaceItem(placeModel))
        }
        // The adapter is built on the first non-null reply and reused for later pages.
        if (adapter == null) {
            adapter = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(
                recyclerView,
                listMyPlace
            )
        }
        adapter!!.notifyDataSetChanged()
    }

    override fun getInfoPlace(placeModel: PlaceModel) {

    }
}
