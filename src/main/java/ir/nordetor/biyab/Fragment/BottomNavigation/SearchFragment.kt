/*
 * Runs a place search screen. Typing more than two characters in edtSearch starts a paged
 * PlaceRequest that sends the device's location with the query text, and results come back through
 * getPlace, which fills listItem behind a recycler adapter. A location is needed first, so
 * searching falls back to a location permission request, and findLocationMe reads the position
 * after a delay and starts the search again. GPS_CODE, checkEmptyTxtSearch and currentIndexLazy
 * are shared by the text listener, the location path and the result callback to decide whether a
 * response still applies. Listeners are attached in onPageShow, and request retries follow
 * onPause, onResume and onDestroyView.
 */
package ir.nordetor.biyab.Fragment.BottomNavigation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.os.HandlerCompat

import com.google.android.gms.maps.model.LatLng
import com.talrafen.commontools.Activities.BaseActivity
import com.talrafen.commontools.Utils.Permision.PermisionUtils
import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment

import ir.nordetor.biyab.Activity.BeeyabBaseActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Common.Tags
import ir.nordetor.biyab.Dialog.FaileGPSDialog
import ir.nordetor.biyab.Helper.LazyLoaderHelper
import ir.nordetor.biyab.ListItem.Place.ListPlaceItem
import ir.nordetor.biyab.Model.FilterModel
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.Tools.GPSEnable
import ir.nordetor.biyab.Tools.GetMyLocation
import ir.nordetor.biyab.UiWebServiceHelper.PlaceRequest

import kotlinx.android.synthetic.main.fragment_search.*

class SearchFragment : ViewContainerFragment(), PlaceRequest.GetPlace, BeeyabBaseActivity.onBackPressedListener, IntObserver.IntDataObserver {
    // Receives each page of results from PlaceRequest. GPS_CODE becomes 2 here, so onResume and
    // onActivityResult stop calling findLocationMe once a response has arrived.
    override fun getPlace(list: List<PlaceModel>?) {
        GPS_CODE = 2
        progress?.visibility = View.GONE
        // When the query has dropped to two characters or fewer, a late response is discarded: the
        // list is emptied, the empty message is shown and lazy loading is finished.
        if (checkEmptyTxtSearch == 0) {
            txtNothing?.visibility = View.VISIBLE
            clearList()
            lazyLoaderHelper.finishedLazyLoading()
            return
        }

        // Index 1 is the first page of a new search, so earlier results are removed before this
        // page is added, while later pages append.
        currentIndexLazy?.let {
            if (it == 1) {
                clearList()
            }
        }

        // A null list ends paging, and the empty message appears only if no earlier page left
        // items.
        if (list == null) {
            if (listItem.size == 0) {
                txtNothing?.visibility = View.VISIBLE
            }
            lazyLoaderHelper.finishedLazyLoading()
            return
        }


        txtNothing.visibility = View.GONE
        lazyLoaderHelper.serviceLoaded()

        for (i in 0 until list.size) {
            list[i].geo_point.replace(" ", "").split(",")
            // Each result is copied into a new PlaceModel with null text fields replaced by an
            // empty string, while levels_2, rate and url_pictures are copied as they are.
            listItem.add(
                    ListPlaceItem(
                            PlaceModel().apply {
                                pelak = list[i].pelak ?: ""
                                name = list[i].name ?: ""
                                address = list[i].address ?: ""
                                geo_point = list[i].geo_point ?: ""
                                distance_point = list[i].distance_point ?: ""
                                level1_name = list[i].level1_name ?: ""
                                level1_id = list[i].level1_id ?: ""
                                level2_name = list[i].level2_name ?: ""
                                level2_id = list[i].level2_id ?: ""
                                levels_2 = list[i].levels_2
                                rate = list[i].rate
                                comments_count = list[i].comments_count ?: ""
                                url_pictures = list[i].url_pictures
                            }
                    )
            )

        }


        // Duplicates are removed through a set, which compares by ListPlaceItem's equals and
        // hashCode; mutableSetOf keeps first-seen order, so items A, B, A become A, B.
        val set = mutableSetOf<ListPlaceItem>()
        set.addAll(listItem)
        listItem.clear()
        listItem.addAll(set)
        // The adapter is built once around listItem itself, so later changes to listItem only need
        // notifyDataSetChanged.
        if (adapter == null)
            adapter = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(
                    recyclerView,
                    listItem
            )

        adapter?.notifyDataSetChanged()

    }


    // Is 0 until onPageShow attaches the listeners, then 1, and onDestroyView resets it to 0.
    var checkFragment = 0
    var latLonMe: LatLng? = null
    // Becomes 1 when the user opens location settings, where it is also the request code, and 2
    // once results arrive; while it is 1, onResume and onActivityResult call findLocationMe again.
    var GPS_CODE = 0
    private var contentView: View? = null
    private var adapter: RecyclerViewDataItemAdapter<*>? = null
    private var searchApi: PlaceRequest? = null

    private var checkGetData: Boolean = false
    private val lazyLoaderHelper = LazyLoaderHelper()
    // Holds the page index last handed to the request block in searching, and getPlace reads it.
    private var currentIndexLazy: Int? = null
    private val listItem = mutableListOf<ListPlaceItem>()

    private var bundle = Bundle()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        IntObserver.getInstance("pageDrawer").addObserver(this)
        IntObserver.getInstance("checkGPS").addObserver(this)

        initialize()

        // Throws if the fragment was created without arguments; onBackPressed reads the "stepper"
        // value from this bundle.
        bundle = arguments!!

        Beeyab.currentActivity.onBackPressedListeners.add(this)

    }

    // Consumes the back press only when this page's stepper argument matches
    // DataHolder.currentPagerSelect, and then sends 4 to the pageDrawer observers; otherwise it
    // returns false so other handlers can act.
    override fun onBackPressed(): Boolean {
        if (bundle.getString("stepper")
                        .equals(DataHolder.currentPagerSelect.toString())
        ) {
            IntObserver.getInstance("pageDrawer").informObservers(4)
            return true
        }
        return false
    }

    private fun initialize() {

        edtSearch.isPressed = true
        edtSearch.isActivated = true
        edtSearch.isCursorVisible = true

        edtSearch.requestFocus()

    }

    private fun setOnClick() {
        btnTurnOnGps.setOnClickListener {

            GPS_CODE = 1
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            Beeyab.currentActivity.startActivityForResult(intent, GPS_CODE)

            // The activity forwards its result to this fragment's onActivityResult; the voice
            // button below replaces this listener with an identical one.
            Beeyab.currentActivity.onActivityResultListener = object : BaseActivity.OnActivityResultListener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    this@SearchFragment.onActivityResult(requestCode, resultCode, data)
                }
            }

        }

        rl.setOnClickListener {
            closeKeyboard()
        }

        rlSearchVoice.setOnClickListener {
            closeKeyboard()
            BiyabUtils.promptSpeechInput(this@SearchFragment)

            Beeyab.currentActivity.onActivityResultListener = object : BaseActivity.OnActivityResultListener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    this@SearchFragment.onActivityResult(requestCode, resultCode, data)
                }
            }
        }

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Search starts at three characters: "caf" searches, while "ca" clears the list
                // and sets checkEmptyTxtSearch to 0 so that getPlace drops any response still in
                // flight.
                if (s!!.length > 2) {
                    checkEmptyTxtSearch = 1
                    searching()
                } else {
                    checkEmptyTxtSearch = 0
                    clearList()
                }
            }
        })
        edtSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val imm: InputMethodManager = Beeyab.currentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(edtSearch.windowToken, 0)
                }
                // Returning false leaves the action to default handling after the keyboard is
                // hidden.
                return false
            }
        })
    }

    fun closeKeyboard() {
        val imm: InputMethodManager = Beeyab.currentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(edtSearch.windowToken, 0)
    }

    // Is 1 while the query is longer than two characters, and 0 otherwise.
    private var checkEmptyTxtSearch = 0

    // Does nothing before the adapter exists, so listItem keeps its content until then.
    private fun clearList() {
        val adp = adapter
        if (adp != null) {
            listItem.clear()
            adp.notifyDataSetChanged()
        }
    }

    fun searching() {
        checkGetData = true

        // Without a location the request cannot be sent, so permission is asked for;
        // findLocationMe calls searching again once it reads a location and the field is not
        // empty.
        if (latLonMe == null) {
            checkPermissionLocation()
            return
        }

        if (searchApi == null)
            searchApi = PlaceRequest()


        searchApi?.addObserver(this)

        // The block receives a page index to load. It stores the index for getPlace and sends it
        // with the coordinates and current text, passing an empty string and a default FilterModel
        // for the other parameters.
        lazyLoaderHelper.initAndStart(true, recyclerView) {
            currentIndexLazy = it

            progress?.visibility = View.VISIBLE


            searchApi?.sendRequestGetPlace("1", latLonMe!!.latitude.toString(), latLonMe!!.longitude.toString(), it.toString(), edtSearch.text.toString(), "", FilterModel())!!

        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Checks GPS_CODE rather than requestCode, so any result that arrives while GPS_CODE is 1
        // retries the location.
        if (GPS_CODE == 1) {
            findLocationMe()
        }
        // A successful speech result with data clears the current results.
        if (requestCode == Tags.REQ_CODE_SPEECH_INPUT && resultCode == Activity.RESULT_OK && data != null) {

            clearList()
        }

        searchApi?.resumeRetry()

    }

    private fun checkPermissionLocation() {

        Beeyab.currentActivity.requestPermisions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                object : PermisionUtils.PermisionGrantListener {
                    override fun onPermisionGranted() {

                        findLocationMe()
                    }

                    // Denial is ignored, so latLonMe stays null and the next search asks again.
                    override fun onPermisionDenied() {

                    }
                })
    }

    fun findLocationMe() {
        if (GPSEnable.isOn(context)) {

            img_no_gps.visibility = View.GONE
            btnTurnOnGps.visibility = View.GONE

            // Waits 3000 ms before reading the location. Each read is tagged with this fragment,
            // so onDestroyView drops every pending one.
            HandlerCompat.postDelayed(Beeyab.handler, {
                val mylocation = GetMyLocation(Beeyab.context)
                // Both coordinates must have a nonzero integer part. For example, a latitude of
                // 0.4 truncates to 0 and counts as a failed read, which opens FaileGPSDialog,
                // whose callback retries.
                if (mylocation.latitude.toInt() != 0 && mylocation.longitude.toInt() != 0) {
                    latLonMe = LatLng(mylocation.latitude, mylocation.longitude)

                    if (edtSearch.length() > 0) {
                        searching()
                    }
                } else {
                    FaileGPSDialog().showDialog {
                        findLocationMe()
                    }
                }
            }, this, 3000)
        } else {
            // With GPS off, the no-GPS image and button are shown, and the button opens location
            // settings.
            img_no_gps.visibility = View.VISIBLE
            btnTurnOnGps.visibility = View.VISIBLE


        }

    }

    override val viewRes: Int get() {
        return R.layout.fragment_search
    }

    override fun onPageShow() {
        // Listeners are attached only while checkFragment is 0; the flag then blocks a second
        // attach to the same view.
        if (checkFragment == 0) {

            initialize()
            setOnClick()
            checkFragment = 1
        }
    }

    override fun onResume() {
        super.onResume()

        if (GPS_CODE == 1) {
            findLocationMe()
        }
        // Resumes the retries that onPause paused.
        searchApi?.resumeRetry()
    }

    override fun onPause() {
        super.onPause()

        searchApi?.pauseRetry()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disables retries and removes pending delayed location reads; resetting checkFragment
        // lets the next view get its listeners in onPageShow.
        searchApi?.disableRetry()
        Beeyab.handler.removeCallbacksAndMessages(this)
        checkFragment = 0

        IntObserver.getInstance("checkGPS").removeObserver(this)
    }

    override fun onDataChanged(intData: Int) {
        // Only the value -20 triggers a permission request, and only while no results are shown.
        if (intData == -20 && listItem.size == 0) {

            checkPermissionLocation()
        }
    }

    override fun getMyCommentPlace(records: List<PlaceModel>?) {

    }

    override fun getInfoPlace(placeModel: PlaceModel) {

    }
}
