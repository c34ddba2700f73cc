/*
 * Lists the places in one second-level category, nearest to the user's position and loaded page by
 * page, with an optional filter. When the view is created, initilize registers the fragment with
 * the place request and filter observers, fills the titles and calls getListPlace. Without a
 * position, that path asks for location permission, and findLocationMe then reads a fix and calls
 * getListPlace again. The lazy loader then requests pages, and getPlace adds each page both to
 * DataHolder.listPlace (read by the map screen) and to listItem (the adapter's rows). Filter
 * events arrive in applyFilter, and returning from the GPS settings screen comes back through
 * onDataChanged.
 */
package ir.nordetor.biyab.Fragment.Category

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.HandlerCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.talrafen.commontools.Activities.BaseActivity
import com.talrafen.commontools.Utils.Permision.PermisionUtils
import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.DataItem.DataItemBase

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Dialog.FaileGPSDialog
import ir.nordetor.biyab.Fragment.FilterFragment
import ir.nordetor.biyab.Fragment.ShowPlaceListOnMapFragment
import ir.nordetor.biyab.Helper.LazyLoaderHelper
import ir.nordetor.biyab.ListItem.Place.ListPlaceItem
import ir.nordetor.biyab.Model.FilterModel
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.Observer.FilterObserver
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.ChangerFragment
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.Tools.GPSEnable
import ir.nordetor.biyab.Tools.GetMyLocation
import ir.nordetor.biyab.UiWebServiceHelper.PlaceRequest

class ShowPlaceListCategoryFragment : Fragment(), PlaceRequest.GetPlace, FilterObserver.SetFilter, IntObserver.IntDataObserver {

    /**
     * Set only in onCreateView and returned as the view. All other view lookups go through
     * requireView.
     */
    private var contentView: View? = null
    /**
     * Rows backing the adapter. The same instance is kept for the fragment's life and only cleared
     * or appended to.
     */
    private val listItem: MutableList<ListPlaceItem> = mutableListOf()
    /**
     * Set to 1 once a location fix has been obtained in findLocationMe.
     */
    internal var checkFragment = 0
    private var requestApi: PlaceRequest? = null
    private var bundle = Bundle()
    /**
     * Kept on the fragment, not the view. If the view is recreated while a fix is already stored,
     * getListPlace skips the permission step and loads at once.
     */
    internal var latLonMe: LatLng? = null
    private var adapter: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private val lazyLoaderHelper = LazyLoaderHelper()
    internal var failedDialog: FaileGPSDialog? = FaileGPSDialog()
    /**
     * Becomes 1 when the GPS settings screen is opened. No code here sets it back, so every later
     * onResume sends the -20 signal.
     */
    private var GPS_CODE = 0
    /**
     * 1 while the list is being loaded with a filter, 0 after getListPlace. applyFilter reads it
     * to decide whether disabling a filter needs a reload.
     */
    private var checkFilter = 0
    /**
     * The filter currently in use. A new filter is compared to it by equality so that a repeated
     * event does not reload.
     */
    private var filterModel: FilterModel = FilterModel()
    /**
     * The two statusFilter values passed to FilterFragment, and matched in applyFilter to tell
     * applying from disabling.
     */
    private var typeFilter = "filterListPlace"
    private val typeDisableFilter = "filterDisableListPlace"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        contentView = inflater.inflate(R.layout.fragment_show_list_place_category, container, false)
        // Throws if the fragment was created without arguments. initilize and the requests read
        // nameCategory2 and idLevel2 from it, both with !!.
        bundle = arguments!!
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        IntObserver.getInstance("checkGPS").addObserver(this)
        // The shared place list and the rows are emptied on each view creation, so the map screen,
        // the empty check on llShowOnMap and the list see only the places loaded here.
        DataHolder.listPlace?.clear()
        listItem.clear()
        initilize()
        onClick()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The observers added in onViewCreated and initilize are removed here, retry is disabled
        // and a pending location read is dropped, so no callback reaches a destroyed view through
        // requireView. The adapter goes with the view's list.
        FilterObserver.getInstance().removeObserver(this)
        IntObserver.getInstance("checkGPS").removeObserver(this)
        requestApi?.removeObserver(this)
        requestApi?.disableRetry()
        Beeyab.handler.removeCallbacksAndMessages(this)
        adapter = null
    }

    private fun initilize() {
        if (requestApi == null) {
            requestApi = PlaceRequest()
        }
        requestApi?.addObserver(this)

        FilterObserver.getInstance().addObserver(this)

        requireView().findViewById<LinearLayout>(R.id.llTowCategory).visibility = View.VISIBLE


        // long category names are cut to 35 characters and the "more" label is shown
        if (bundle.getString("nameCategory2")!!.length > 35) {

            // Copies characters 0 to 34 only. A 40-character name becomes its first 35 characters.
            var string = ""
            for (i in 0 until bundle.getString("nameCategory2")!!.length) {
                if (i < 35) {
                    string += bundle.getString("nameCategory2")!![i]
                }
            }

            requireView().findViewById<AppCompatTextView>(R.id.txtName).text = string
            requireView().findViewById<AppCompatTextView>(R.id.txtMore).visibility = View.VISIBLE
        } else
            requireView().findViewById<AppCompatTextView>(R.id.txtName).text = bundle.getString("nameCategory2")

        // Shows the first-level category name taken from the shared DataHolder, not from this
        // fragment's arguments.
        requireView().findViewById<AppCompatTextView>(R.id.txtCategory).text = DataHolder.categoryLevel1
        // On a first load latLonMe is null, so this call starts the permission and location steps
        // instead of a request.
        getListPlace()
    }

    private fun onClick() {

        requireView().findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener {


            Beeyab.fragmentManagerV4.popBackStack()
        }

        //----------------------click turnOn Gps--------------------------
        requireView().findViewById<Button>(R.id.btnTurnOnGps).setOnClickListener {
            GPS_CODE = 1
            startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_CODE)
        }

        requireView().findViewById<LinearLayout>(R.id.llShowOnMap).setOnClickListener {
            // Reads the shared list, which getPlace fills and filter changes clear. It is empty
            // until at least one page has arrived.
            if (DataHolder.listPlace.size == 0) {
                Toast.makeText(context, context!!.resources.getString(R.string.not_exist_place), Toast.LENGTH_SHORT).show()
            } else {
                ChangerFragment.replaceFragmentsWithfadeAnimation(ShowPlaceListOnMapFragment())
            }
        }
        requireView().findViewById<LinearLayout>(R.id.llFilter).setOnClickListener {
            // Holds the two status strings, which FilterFragment later returns in a FilterModel to
            // applyFilter.
            val bundle = Bundle()
            bundle.putString("typeFilter", typeFilter)
            bundle.putString("typeDisableFilter", typeDisableFilter)
            val fragment = FilterFragment()
            fragment.arguments = bundle
            ChangerFragment.replaceFragmentsWithfadeAnimation(fragment)
        }
    }


    //---------------------specify location permission----------------------------------
    private fun checkPermissionLocation() {
        (activity as BaseActivity).requestPermisions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), object : PermisionUtils.PermisionGrantListener {
            override fun onPermisionGranted() {
                findLocationMe()
            }

            override fun onPermisionDenied() {}
        })
    }

    //-----------------get location user-----------------------
    internal fun findLocationMe() {

        // With GPS off, no read is attempted. The no-GPS image and the button that opens the
        // location settings are shown instead.
        if (GPSEnable.isOn(context)) {

            requireView().findViewById<ImageView>(R.id.img_no_gps).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnTurnOnGps).visibility = View.GONE

            // The position is read 1500 ms after GPS is seen to be on, giving the location source
            // time to produce a fix. Each read is tagged with this fragment, so onDestroyView
            // drops every pending one.
            HandlerCompat.postDelayed(Beeyab.handler, {
                val getMyLocation = GetMyLocation(Beeyab.context)
                // Both coordinates are truncated to Int before the zero test, so any value
                // strictly between -1 and 1 counts as no fix. For example, latitude 0.6 gives 0.
                if (getMyLocation.latitude.toInt() != 0 && getMyLocation.longitude.toInt() != 0) {
                    latLonMe = LatLng(getMyLocation.latitude, getMyLocation.longitude)
                    checkFragment = 1

                    failedDialog?.dismisDialog()

                    // latLonMe is now set, so this call takes the lazy loading branch.
                    getListPlace()
                } else {

                    // On no fix, the dialog offers a retry that runs this same check again.
                    failedDialog?.showDialog { findLocationMe() }

                }
            }, this, 1500)
        } else {
            requireView().findViewById<ImageView>(R.id.img_no_gps).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btnTurnOnGps).visibility = View.VISIBLE
        }
    }

    //------------------- get lazy load list place--------------------
    internal fun getListPlace() {
        // Marks the list as unfiltered. txtNothing is hidden until a null page shows there is
        // nothing.
        checkFilter = 0
        requireView().findViewById<AppCompatTextView>(R.id.txtNothing)?.visibility = View.GONE
        if (latLonMe == null) {
            checkPermissionLocation()
        } else if (requireView().findViewById<RecyclerView>(R.id.recyclerView) != null) {
            // Restarts paging on the recycler view. The loader calls the block with each page
            // index it needs, and each call shows the progress bar and sends one unfiltered
            // request. The reply comes back through getPlace.
            lazyLoaderHelper.initAndStart(true, requireView().findViewById(R.id.recyclerView)) { newPageIndex ->
                requireView().findViewById<SmoothProgressBar>(R.id.progress)?.visibility = View.VISIBLE
                if (latLonMe != null) {
                    requestApi?.sendRequestGetPlace("-3", latLonMe!!.latitude.toString(), latLonMe!!.longitude.toString(), newPageIndex.toString(), "", bundle.getString("idLevel2")!!, FilterModel())!!
                }
            }
        }
    }

    /**
     * Left empty, like getMyCommentPlace. This screen only acts on getPlace replies.
     */
    override fun getInfoPlace(placeModel: PlaceModel) {}

    override fun getMyCommentPlace(records: MutableList<PlaceModel>?) {}

    /**
     * Handles each page reply from requestApi, for both filtered and unfiltered loads.
     */
    override fun getPlace(list: MutableList<PlaceModel>?) {
        requireView().findViewById<SmoothProgressBar>(R.id.progress)?.visibility = View.GONE
        // A null page ends paging through finishedLazyLoading. The "nothing" text appears only if
        // no rows were loaded before, so an end after earlier pages keeps the list.
        if (list == null) {

            if (listItem.size == 0) {
                requireView().findViewById<AppCompatTextView>(R.id.txtNothing)?.visibility = View.VISIBLE
            }
            lazyLoaderHelper.finishedLazyLoading()
        } else {

            // The raw models go to the shared list for the map screen. Copies of them back the
            // rows.
            DataHolder.listPlace.addAll(list)
            requireView().findViewById<AppCompatTextView>(R.id.txtNothing)?.visibility = View.GONE
            // Tells the loader that the page arrived, so it may ask for the next one.
            lazyLoaderHelper.serviceLoaded()
            for (i in list.indices) {

                // Each row gets a fresh model in which null text fields become "". levels_2, rate
                // and url_pictures are copied as they are.
                val placeModel = PlaceModel()
                placeModel.pelak = list[i].pelak ?: ""
                placeModel.name = list[i].name ?: ""
                placeModel.address = list[i].address ?: ""
                placeModel.geo_point = list[i].geo_point ?: ""
                placeModel.distance_point = list[i].distance_point ?: ""
                placeModel.level1_name = list[i].level1_name ?: ""
                placeModel.level1_id = list[i].level1_id ?: ""
                placeModel.level2_name = list[i].level2_name ?: ""
                placeModel.level2_id = list[i].level2_id ?: ""
                placeModel.levels_2 = list[i].levels_2
                placeModel.rate = list[i].rate
                placeModel.comments_count = list[i].comments_count ?: ""
                placeModel.url_pictures = list[i].url_pictures
                listItem.add(ListPlaceItem(placeModel))

            }
            if (requireView().findViewById<RecyclerView>(R.id.recyclerView) != null) {
                // The adapter is built once per view around listItem. Later pages and filter
                // changes must clear or add to that same list, not replace it, or the adapter stops
                // seeing them.
                if (adapter == null) {
                    adapter = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(requireView().findViewById(R.id.recyclerView), listItem)
                }
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * After a return from the location settings, the -20 signal goes to every checkGPS observer,
     * this fragment included, and reaches onDataChanged.
     */
    override fun onResume() {
        super.onResume()
        if (GPS_CODE == 1) {
            IntObserver.getInstance("checkGPS").informObservers(-20)
        }
    }

    /**
     * Same paging as getListPlace, except that the request's first argument is "-1" and the given
     * filter is sent. Pages still need latLonMe. Without it, no request is sent.
     */
    private fun setFilter(filterModel: FilterModel) {

        checkFilter = 1

        if (requireView().findViewById<RecyclerView>(R.id.recyclerView) != null) {
            lazyLoaderHelper.initAndStart(true, requireView().findViewById(R.id.recyclerView)) { newPageIndex ->
                requireView().findViewById<SmoothProgressBar>(R.id.progress)?.visibility = View.VISIBLE
                if (latLonMe != null) {
                    requestApi?.sendRequestGetPlace("-1", latLonMe!!.latitude.toString(), latLonMe!!.longitude.toString(), newPageIndex.toString(), "", bundle.getString("idLevel2")!!, filterModel)!!
                }
            }
        }
    }

    override fun applyFilter(filter: FilterModel) {
        if (filter.statusFilter == typeFilter) {

            if (filterModel != filter) {
                // Both lists are emptied before paging restarts, so rows from the previous filter
                // or the unfiltered list are not mixed with the new results.
                DataHolder.listPlace?.clear()
                listItem.clear()
                setFilter(filter)
                // Stored after paging is restarted. The next event carrying an equal filter is
                // ignored.
                filterModel = filter
            }

        } else if (filter.statusFilter == typeDisableFilter) {
            // Reloading unfiltered data only happens if a filter was applied. Otherwise the shown
            // list is already unfiltered and is left as it is.
            filterModel = FilterModel()
            if (checkFilter == 1) {
                DataHolder.listPlace?.clear()
                listItem.clear()
                getListPlace()
            }
        }
    }

    /**
     * Only -20 is handled, the value onResume sends after the GPS settings screen. Location is
     * looked up again only while no rows are loaded, so an existing list is not reloaded.
     */
    override fun onDataChanged(intData: Int) {
        if (intData == -20) {
            if (listItem.size == 0) {
                checkPermissionLocation()
            }
        }
    }
}
