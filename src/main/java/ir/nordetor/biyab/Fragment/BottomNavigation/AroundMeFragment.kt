/*
 * Shows the places near the device as a card pager that stays in step with map markers, and
 * reloads them when the location or a filter changes. Once the map is ready, onMapReady asks for
 * location permission; findLocationMe reads a fix, centers the camera, and asks PlaceRequest for
 * page 1, either unfiltered or with the saved filter. getPlace hands each batch to setDataPlace,
 * which appends cards and places in the same order and redraws markers. Selecting a card moves the
 * camera and highlights its marker, and the next page is requested near the end. Filter changes
 * arrive through applyFilter, and returning from location settings arrives as a "checkGPS" value
 * of -20.
 */
package ir.nordetor.biyab.Fragment.BottomNavigation

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.talrafen.commontools.Activities.BaseActivity
import com.talrafen.commontools.Utils.Permision.PermisionUtils
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment
import ir.nordetor.biyab.Activity.BeeyabBaseActivity
import ir.nordetor.biyab.Activity.ShowPlaceActivity
import ir.nordetor.biyab.Adapter.CardPagerAroundMePlaceAdapter
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Fragment.FilterFragment
import ir.nordetor.biyab.Helper.LazyLoaderHelper
import ir.nordetor.biyab.Model.FilterModel
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.Observer.FilterObserver
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.ChangerFragment
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.Tools.GPSEnable
import ir.nordetor.biyab.Tools.GetMyLocation
import ir.nordetor.biyab.Tools.ShadowTransformer
import ir.nordetor.biyab.UiWebServiceHelper.PlaceRequest
import kotlinx.android.synthetic.main.fragment_around_me.*
import kotlinx.android.synthetic.main.fragment_around_me.view.*

class AroundMeFragment : ViewContainerFragment(), OnMapReadyCallback, PlaceRequest.GetPlace,
    FilterObserver.SetFilter, IntObserver.IntDataObserver, BeeyabBaseActivity.onBackPressedListener {

    private lateinit var contentView: View
    // Null until onMapReady. Calls made with ?. do nothing before then, but calls made with !!
    // throw.
    private var mMap: GoogleMap? = null
    private lateinit var mCardShadowTransformer: ShadowTransformer
    // Created in initialize. Holds one card per entry of listPlaceSearch, in the same order, so a
    // pager position is also an index into that list.
    private var cardPagerAroundMePlaceAdapter: CardPagerAroundMePlaceAdapter? = null

    private val listPlace: MutableList<CardPagerAroundMePlaceAdapter> = mutableListOf()
    // Places from every loaded page, in load order. Marker handlers find an entry by comparing the
    // marker title with the place name.
    private var listPlaceSearch: MutableList<PlaceModel> = mutableListOf()
    // 0 when the last load went through getPlaceData and 1 when it went through setFilter. Paging
    // and relocation repeat the same kind of request.
    private var checkFilter: Int = 0
    // The filter last applied. Paging and relocation reuse it, and it is reset to a new
    // FilterModel when the filter is disabled.
    private var filterModel: FilterModel = FilterModel()
    // Both strings are passed to FilterFragment. applyFilter compares statusFilter with them to
    // tell an apply from a disable.
    private var typeFilter: String = "filterAroundMe"
    private val typeDisableFilter: String = "filterDisableAroundMe"
    // Page number sent with each request, starting at 1. Reloads reset it, and the lazy-load
    // listener increments it.
    private var page = 1
    private var placeRequest: PlaceRequest? = null
    private var checkedLazy: Boolean = true
    // True while no place request is pending. getPlaceData and setFilter only send a request while
    // it is true.
    private var checkedLoaded: Boolean = true
    // 0 at start. It becomes 1 once the location settings screen has been opened, and 1 is also
    // the request code used. It becomes 2 when data arrives. onResume and onActivityResult
    // broadcast -20 only while it is 1.
    private var GPS_CODE = 0

    // Pager position to restore after the next page is appended. It is set when a card is chosen
    // and when lazy loading fires.
    private var lastPosition: Int = 0
    // The highlighted marker. Before the next selection it is removed and redrawn in its
    // unselected form from lastLat, lastLon and lastName.
    private var marker: Marker? = null
    // Collects every marker added by setIconMarker. setMarkerToMap searches it by title to remove
    // older copies before drawing a new one.
    private var markersList: MutableList<Marker> = mutableListOf()
    private var lastLat: String = ""
    private var lastLon: String = ""
    private var lastName: String = ""
    // Last accepted fix. It stays null until a fix with nonzero integer parts arrives, and
    // requests send its coordinates.
    private var latLonMe: LatLng? = null
    private var latLonLast: LatLng? = null
    // Becomes 1 after onPageShow or after a fix is accepted. Later onPageShow calls then skip
    // initializeMap.
    private var checkFragment: Int = 0
    private val lazyLoaderHelper: LazyLoaderHelper =
        LazyLoaderHelper()
    private var titleLast: String = ""
    // Copy of the fragment arguments. onBackPressed reads its "stepper" string.
    private var bundle: Bundle = Bundle()

    override val viewRes: Int get() {
        return R.layout.fragment_around_me
    }

    // Order matters here: the observers and the activity-result forwarder are registered before
    // the map is requested. A PlaceRequest kept from an earlier view is reused, and checkedLoaded
    // is reset so a request left pending then cannot block new loads. arguments!! throws if the
    // fragment was created without arguments.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        IntObserver.getInstance("checkGPS").addObserver(this)
        // startActivityForResult is called on the activity in checkPermissionLocationBtn, so its
        // result reaches this fragment only through this forwarder.
        Beeyab.currentActivity.onActivityResultListener =
            object : BaseActivity.OnActivityResultListener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    this@AroundMeFragment.onActivityResult(requestCode, resultCode, data)
                }
            }
        if (placeRequest == null) placeRequest = PlaceRequest()
        checkedLoaded = true
        placeRequest!!.addObserver(this)
        initialize()
        bundle = arguments!!
        Beeyab.currentActivity.onBackPressedListeners.add(this)
    }

    // Acts only when this page's "stepper" argument equals the selected pager index as a string.
    // For example, "2" matches only while DataHolder.currentPagerSelect is 2. It pops the back
    // stack, for example a FilterFragment shown on top, or else broadcasts 4 on "pageDrawer". It
    // returns true when it handled the press and false otherwise.
    override fun onBackPressed(): Boolean {
        if (bundle.getString("stepper") == DataHolder.currentPagerSelect.toString()) {
            if (Beeyab.fragmentManagerV4.backStackEntryCount > 0) {
                Beeyab.fragmentManagerV4.popBackStack()
            } else {
                IntObserver.getInstance("pageDrawer").informObservers(4)
            }
            return true
        }
        return false
    }

    // Runs on every view creation, so each view starts with an empty adapter. The map arrives
    // later through onMapReady.
    private fun initialize() {
        initializeMap()
        FilterObserver.getInstance().addObserver(this)
        cardPagerAroundMePlaceAdapter =
            CardPagerAroundMePlaceAdapter()
    }

    // Called from onMapReady, so mMap is already set when the map listeners are attached.
    private fun setOnClick() {
        // My-location resets paging and clears the cards, places and markers before asking for
        // permission again. Because listPlaceSearch is then empty, findLocationMe reloads page 1
        // even if the device has not moved.
        rlMyLocation.setOnClickListener {
            cardPagerAroundMePlaceAdapter?.removeAll()
            viewPager.adapter = null
            mMap?.clear()
            marker = null
            listPlaceSearch.clear()
            page = 1
            checkedLazy = true
            checkPermissionLocation()
        }
        // This listener does nothing. setDataPlace clears it together with any other page
        // listeners before adding its own.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        mMap?.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener,
            GoogleMap.OnMapClickListener {
            override fun onMapClick(latLng: LatLng?) {
            }

            // The first place whose name equals the title wins, so with places named "A", "B",
            // "A", a click on either "A" marker selects card 0. Returning true stops the map's
            // default click handling, which is why the info window is shown explicitly.
            override fun onMarkerClick(clickedMarker: Marker?): Boolean {
                var placeModel = PlaceModel()
                // falls back to the first card when no place matches the marker title
                var position = 0
                for (i in 0 until listPlaceSearch.size) {
                    if (clickedMarker?.title == listPlaceSearch[i].name) {
                        placeModel = listPlaceSearch[i]
                        position = i
                        break
                    }
                }
                lastPosition = position
                // setCurrentItem fires onPageSelected only when the item changes. The direct
                // getPositionSelect call also highlights the marker when the pager is already on
                // that card.
                requireView().viewPager.setCurrentItem(lastPosition)
                getPositionSelect(lastPosition)
                clickedMarker!!.showInfoWindow()
                return true
            }
        })

        // Opens the matched place's details. If no title matches, the extras come from a freshly
        // constructed PlaceModel.
        mMap?.setOnInfoWindowClickListener { mark ->
            var placeModel = PlaceModel()
            for (i in 0 until listPlaceSearch.size) {
                if (mark.title == listPlaceSearch[i].name) {
                    placeModel = listPlaceSearch[i]
                    break
                }
            }
            val intent = Intent(context, ShowPlaceActivity::class.java)
            intent.putExtra("pelak", placeModel.pelak)
            intent.putExtra("name", placeModel.name)
            intent.putExtra("category1", placeModel.level1_name)
            intent.putExtra("category2", placeModel.level2_name)
            intent.putExtra("address", placeModel.address)
            Beeyab.currentActivity.startActivity(intent)
            Beeyab.currentActivity.overridePendingTransition(
                R.anim.slide_in_left,
                R.anim.slide_out_left
            )
        }
        // This button is visible only while findLocationMe finds GPS off.
        btnTurnOnGps.setOnClickListener {
            checkPermissionLocationBtn()
        }

        // FilterFragment replaces this screen. A chosen filter comes back through applyFilter,
        // which recognizes these two status strings.
        rlFilter.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("typeFilter", typeFilter)
            bundle.putString("typeDisableFilter", typeDisableFilter)
            val filterFragment =
                FilterFragment()
            filterFragment.arguments = bundle
            ChangerFragment.replaceFragmentsWithfadeAnimation(filterFragment)
        }
    }

    // The request and result codes are ignored. Only GPS_CODE 1 matters, and the -20 it broadcasts
    // reaches this fragment's own onDataChanged.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (GPS_CODE == 1) {
            IntObserver.getInstance("checkGPS").informObservers(-20)
        }
    }

    // Does nothing once mMap is set. The cast throws if R.id.map is not a SupportMapFragment, and
    // getMapAsync later calls onMapReady.
    private fun initializeMap() {
        if (mMap == null) {
            val supportMapFragment =
                childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            supportMapFragment.getMapAsync(this)
        }
    }

    // mMap is assigned first because findLocationMe and setOnClick both use it.
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        checkPermissionLocation()
        setOnClick()
        checkLazyList()
    }

    // After permission is granted, it opens location settings with request code 1. findLocationMe
    // runs right away, before the user comes back, so the reload after GPS is enabled comes from
    // the -20 sent by onResume or onActivityResult.
    private fun checkPermissionLocationBtn() {
        Beeyab.currentActivity.requestPermisions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            object : PermisionUtils.PermisionGrantListener {
                override fun onPermisionDenied() {}
                override fun onPermisionGranted() {
                    GPS_CODE = 1
                    Beeyab.currentActivity.startActivityForResult(
                        Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS
                        ),
                        GPS_CODE
                    )
                    findLocationMe()
                }
            })

    }

    // Denial does nothing: no location, no request and no message.
    private fun checkPermissionLocation() {
        Beeyab.currentActivity.requestPermisions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            object : PermisionUtils.PermisionGrantListener {
                override fun onPermisionDenied() {}
                override fun onPermisionGranted() {
                    findLocationMe()
                }
            })

    }

    // Runs only from the permission-granted callbacks. With GPS off, it only shows the no-GPS
    // image and button.
    private fun findLocationMe() {
        if (GPSEnable.isOn(context)) {
            img_no_gps!!.visibility = View.GONE
            btnTurnOnGps!!.visibility = View.GONE
            val gpsTracker: GetMyLocation =
                GetMyLocation(Beeyab.context)
            // A fix counts only if both coordinates have a nonzero integer part. Latitude 0.6
            // truncates to 0 and is rejected, while 35.7 passes as 35. A rejected fix leaves the
            // list and latLonMe unchanged.
            if (gpsTracker.getLatitude().toInt() != 0 && gpsTracker.getLongitude().toInt() != 0) {
                mMap?.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            gpsTracker.getLatitude(),
                            gpsTracker.getLongitude()
                        )
                    )
                )
                val cameraPosition: CameraPosition =
                    CameraPosition.builder().target(
                        LatLng(
                            gpsTracker.getLatitude(),
                            gpsTracker.getLongitude()
                        )
                    )
                        .zoom(14f)
                        .build()

                // The camera first jumps to the fix and then animates to zoom 14 over 2000 ms.
                mMap?.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        cameraPosition
                    ), 2000, null
                );

                // true when the user has moved at least the threshold distance since the last fix
                var checkMove: Boolean = false
                if (latLonMe != null) {
                    checkMove = BiyabUtils.calculateDistance(
                        latLonMe!!.latitude,
                        latLonMe!!.longitude,
                        gpsTracker.getLatitude(),
                        gpsTracker.getLongitude()
                    ) >= 1
                }
                latLonMe = LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude())
                checkFragment = 1
                // A reload happens only when nothing is loaded yet or the device has moved. For
                // example, with 20 places loaded and a new fix below the threshold, the list stays
                // as it is. The reload repeats the current mode.
                if (checkFilter == 0) {
                    if (listPlaceSearch.size > 0) {
                        if (checkMove) {
                            cardPagerAroundMePlaceAdapter?.removeAll()
                            listPlaceSearch.clear()
                            mMap?.clear()
                            getPlaceData()
                        }
                    } else {
                        getPlaceData()
                    }
                } else {
                    if (listPlaceSearch.size > 0) {
                        if (checkMove) {
                            cardPagerAroundMePlaceAdapter?.removeAll()
                            listPlaceSearch.clear()
                            mMap?.clear()
                            setFilter(filterModel)
                        }
                    } else {
                        setFilter(filterModel)
                    }
                }
            }

        } else {
            img_no_gps!!.visibility = View.VISIBLE
            btnTurnOnGps!!.visibility = View.VISIBLE

        }
        // Reached only after ACCESS_FINE_LOCATION is granted. The location layer is turned on even
        // when GPS is off, while its own button, the compass and the toolbar are hidden.
        mMap?.setMyLocationEnabled(true)
        mMap?.getUiSettings()?.setMyLocationButtonEnabled(false)
        mMap?.getUiSettings()?.setCompassEnabled(false)
        mMap?.getUiSettings()?.setMapToolbarEnabled(false)
    }

    private fun getPlaceData() {
        // The mode is set before the gate, so later paging repeats an unfiltered request even if
        // this call sends nothing.
        checkFilter = 0
        // Only one request is in flight at a time; getPlace sets checkedLoaded back to true
        // whether the response is a list or null. Without a fix nothing is asked; the first fix
        // loads the list.
        if (checkedLoaded && latLonMe != null) {
            checkedLoaded = false
            placeRequest?.sendRequestGetPlace(
                "0", latLonMe!!.latitude.toString(), latLonMe!!.longitude.toString(),
                page.toString(), "", "", FilterModel()
            )
        }
    }


    private fun setFilter(filterModel: FilterModel) {
        // As in getPlaceData, the mode switches to filtered before the gate, so later pages use
        // setFilter with filterModel.
        checkFilter = 1
        if (checkedLoaded) {
            checkedLoaded = false
            placeRequest?.sendRequestGetPlace(
                "2",
                "" + latLonMe?.latitude,
                "" + latLonMe?.longitude,
                page.toString(),
                "",
                "",
                filterModel
            )
        }
    }

    // PlaceRequest calls this as an observer. Both branches open the request gate again.
    override fun getPlace(response: MutableList<PlaceModel>?) {
        if (response != null) {
            checkedLoaded = true
            setDataPlace(response)
        } else {
            checkedLoaded = true
            // A null response turns off paging until a reload (my location or a filter) starts
            // again at page 1, because the lazy-load listener only requests the next page while
            // checkedLazy is true.
            checkedLazy = false
        }
    }

    // Copies each place, replacing null strings with "" while rate and url_pictures are copied as
    // they are. The card and the list entry are appended together, which keeps pager positions and
    // list indices equal. An empty batch adds nothing, and with no cards the adapter is not
    // attached.
    private fun setDataPlace(getPlaceItemArr: MutableList<PlaceModel>) {
        // Setting 2 stops onResume and onActivityResult from sending -20 once data has arrived.
        GPS_CODE = 2
        for (i in 0 until getPlaceItemArr.size) {
            val placeModel: PlaceModel =
                PlaceModel()
            placeModel.pelak = getPlaceItemArr[i].pelak ?: ""
            placeModel.name = getPlaceItemArr[i].name ?: ""
            placeModel.address = getPlaceItemArr[i].address ?: ""
            placeModel.geo_point = getPlaceItemArr[i].geo_point ?: ""
            placeModel.distance_point = getPlaceItemArr[i].distance_point ?: ""
            placeModel.level1_name = getPlaceItemArr[i].level1_name ?: ""
            placeModel.level1_id = getPlaceItemArr[i].level1_id ?: ""
            placeModel.level2_name = getPlaceItemArr[i].level2_name ?: ""
            placeModel.level2_id = getPlaceItemArr[i].level2_id ?: ""
            placeModel.rate = getPlaceItemArr[i].rate
            placeModel.comments_count = getPlaceItemArr[i].comments_count ?: ""
            placeModel.url_pictures = getPlaceItemArr[i].url_pictures

            cardPagerAroundMePlaceAdapter!!.addCardItem(placeModel)
            listPlaceSearch.add(placeModel)
        }

        // The previous batch's transformer and page listener are dropped; this batch adds its own.
        requireView().viewPager.clearOnPageChangeListeners()
        if (cardPagerAroundMePlaceAdapter!!.count > 0) {
            mCardShadowTransformer = ShadowTransformer(
                requireView().viewPager,
                cardPagerAroundMePlaceAdapter!!
            )
            mCardShadowTransformer.enableScaling(true)
            // The adapter is attached again for every batch, so the pager's current item has to be
            // restored below.
            requireView().viewPager.adapter = cardPagerAroundMePlaceAdapter
            requireView().viewPager.setPageTransformer(false, mCardShadowTransformer)
            // On page 1, the pager moves to card 1 and lastPosition becomes the last index. For
            // example, with 20 places it becomes 19. With a single place there is no card 1, and
            // getPositionSelectFirst falls back to index 0.
            if (page == 1) {
                if (cardPagerAroundMePlaceAdapter!!.count > 0) {
                    requireView().viewPager.setCurrentItem(1, true)
                    lastPosition = listPlaceSearch.size - 1
                    // Rotates the pager 180 degrees about its vertical axis, which mirrors it
                    // horizontally.
                    requireView().viewPager!!.rotationY = +180.0f
                    getPositionSelectFirst(1)
                }
            } else {
                if (cardPagerAroundMePlaceAdapter!!.count > 0) {
                    // For later pages, lastPosition is the position that triggered the load. With
                    // 20 cards, reaching card 15 loads page 2; once 20 more arrive, the pager
                    // returns to 15 and all 40 markers are redrawn with card 15 highlighted.
                    requireView().viewPager.setCurrentItem(lastPosition, true)
                    getPositionSelectFirst(lastPosition)
                    requireView().viewPager!!.rotationY = +180.0f
                }
            }
        }
        // Attached anew on every batch, and registered only after the adapter is set, so selecting
        // a card moves the camera and marker to it.
        requireView().viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                getPositionSelect(position)
                // load the next page when five cards remain, while no request is pending
                if (position == listPlaceSearch.size - 5) {
                    // The check runs only at exactly size - 5. With 20 cards only position 15
                    // fires it, and with fewer than 5 cards it never fires.
                    if (checkedLazy && checkedLoaded) {
                        page++
                        lastPosition = position
                        if (checkFilter == 0) {
                            getPlaceData()
                        } else {
                            setFilter(filterModel)
                        }

                    }
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    // The camera jumps to the point and then animates to zoom 15 over 2000 ms, so a selected place
    // always ends at zoom 15.
    private fun moveCamera(lat: Double, lon: Double) {
        mMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
        val cameraPosition: CameraPosition =
            CameraPosition.builder().target(LatLng(lat, lon))
                .zoom(15f)
                .build()

        mMap!!.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                cameraPosition
            ), 2000, null
        );
    }

    // Redraws a marker for every loaded place and highlights the one at position. It is used after
    // each batch, because the batch may have added places that have no marker yet.
    private fun getPositionSelectFirst(position: Int) {
        // Turns the previously highlighted marker back into a small unselected pin at its stored
        // coordinates.
        if (marker != null) {
            marker!!.remove()
            setMarkerToMap("0", lastLat.toDouble(), lastLon.toDouble(), lastName)
        }
        var place: PlaceModel = if (listPlaceSearch.size == 1) {
            listPlaceSearch[0]
        } else {
            listPlaceSearch[position]
        }
        for (i in 0 until listPlaceSearch.size) {
            val latLon = listPlaceSearch[i].geo_point.replace(" ", "").split(",")
            // Compares with ==, so the highlight follows PlaceModel's equals, not the list
            // position.
            if (place == listPlaceSearch[i]) {
                latLonLast = LatLng(latLon[0].toDouble(), latLon[1].toDouble())
                titleLast = listPlaceSearch[i].name
                moveCamera(latLon[0].toDouble(), latLon[1].toDouble())
                setMarkerToMap(
                    "1",
                    latLon[0].toDouble(),
                    latLon[1].toDouble(),
                    listPlaceSearch[i].name
                )
            } else {
                setMarkerToMap(
                    "0",
                    latLon[0].toDouble(),
                    latLon[1].toDouble(),
                    listPlaceSearch[i].name
                )
            }
        }
    }

    // Unlike getPositionSelectFirst, it redraws only the highlighted place, because the other
    // markers are already on the map. An empty list highlights nothing, and a single place is
    // always index 0.
    private fun getPositionSelect(position: Int) {
        if (marker != null) {
            marker!!.remove()
            setMarkerToMap("0", lastLat.toDouble(), lastLon.toDouble(), lastName)
        }
        if (listPlaceSearch.size == 1) {
            setMarkerOnMap(listPlaceSearch[0])
        } else if (listPlaceSearch.size > 0) {
            setMarkerOnMap(listPlaceSearch[position])
        }
    }

    // Stops at the first place equal to the argument, which moves the camera and draws the large
    // pin.
    private fun setMarkerOnMap(place: PlaceModel) {
        for (i in 0 until listPlaceSearch.size) {
            val latLon = listPlaceSearch[i].geo_point.replace(" ", "").split(",")
            if (place == listPlaceSearch[i]) {
                latLonLast = LatLng(latLon[0].toDouble(), latLon[1].toDouble())
                titleLast = listPlaceSearch[i].name
                moveCamera(latLon[0].toDouble(), latLon[1].toDouble())
                setMarkerToMap(
                    "1",
                    latLon[0].toDouble(),
                    latLon[1].toDouble(),
                    listPlaceSearch[i].name
                )
                break
            }
        }
    }

    // Every marker whose title equals name is removed first, so at most one marker per name stays
    // visible. Two places named "A" end up sharing whichever "A" marker was drawn last.
    private fun setMarkerToMap(check: String, lat: Double, lon: Double, name: String) {
        for (i in 0 until markersList.size) {
            if (markersList[i].title == name) {
                markersList[i].remove()
            }
        }
        setIconMarker(check, lat, lon, name)
    }

    // check "1" draws the selected pin at 90x108 px, and any other value draws the unselected pin
    // at 50x60 px. Only the selected marker is stored in marker, lastLat, lastLon and lastName,
    // shows its info window, and drops in.
    private fun setIconMarker(check: String, lat: Double, lon: Double, name: String) {
        val smallMarker: Bitmap
        if (check == "1") {
            val height = 108
            val width = 90
            val bitmapdraw = resources.getDrawable(R.drawable.pin_location) as BitmapDrawable
            val b = bitmapdraw.bitmap
            smallMarker = Bitmap.createScaledBitmap(b, width, height, false)
        } else {
            val height = 60
            val width = 50
            val bitmapdraw =
                resources.getDrawable(R.drawable.pin_location_unselect) as BitmapDrawable
            val b = bitmapdraw.bitmap
            smallMarker = Bitmap.createScaledBitmap(b, width, height, false)
        }
        val markOptions: MarkerOptions = MarkerOptions()
        markOptions.draggable(true)
        markOptions.icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
        markOptions.position(LatLng(lat, lon))
        markOptions.title(name)
        val mMarker: Marker = mMap!!.addMarker(markOptions)!!
        markersList.add(mMarker)
        if (check == "1") {
            lastLat = lat.toString()
            lastLon = lon.toString()
            lastName = name
            marker = mMarker
            mMarker.showInfoWindow()
            startDropMarkerAnimation(marker!!)
        }
    }

    // Drops the marker from the top of the screen to its position, stepping on the main looper
    // about every 16 ms.
    private fun startDropMarkerAnimation(marker: Marker) {
        val target: LatLng = marker.getPosition()

        val handler: Handler = Handler()

        val start: Long = SystemClock.uptimeMillis()
        val proj: Projection = mMap!!.getProjection()

        val targetPoint: Point = proj.toScreenLocation(target)
        // Markers lower on screen fall longer. A marker at y = 500 px takes 200 + 500 × 0.8 = 600
        // ms.
        val duration: Long = (200 + targetPoint.y.toDouble() * 0.8).toLong()

        // the drop starts at the top edge of the screen above the marker
        val startPoint: Point = proj.toScreenLocation(marker.getPosition())
        startPoint.y = 0
        val startLatLng: LatLng = proj.fromScreenLocation(startPoint)

        val interpolator: LinearOutSlowInInterpolator =
            LinearOutSlowInInterpolator()
        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                // t is clamped at 0 from below, and the frames stop once it reaches 1. The marker
                // moves along a straight line in latitude and longitude between the top point and
                // its target.
                val t = Math.max(interpolator.getInterpolation(elapsed.toFloat() / duration), 0f)
                val lng = t * target.longitude + (1 - t) * startLatLng.longitude
                val lat = t * target.latitude + (1 - t) * startLatLng.latitude
                marker.setPosition(LatLng(lat, lng))
                if (t < 1.0) {
                    handler.postDelayed(this, 16)
                }
            }
        })


    }


    // Only the first onPageShow, before any fix is accepted, asks for the map again.
    override fun onPageShow() {
        if (checkFragment == 0) {
            initializeMap()
            checkFragment = 1
        }
    }


    // Sending -20 here covers a return from location settings. onDataChanged reloads only if
    // nothing is loaded yet.
    override fun onResume() {
        super.onResume()
        if (GPS_CODE == 1) {
            IntObserver.getInstance("checkGPS").informObservers(-20)
        }
        placeRequest?.resumeRetry()
    }

    override fun onPause() {
        super.onPause()
        placeRequest?.pauseRetry()
    }

    private fun checkLazyList() {
    }

    // Any statusFilter other than these two is ignored. Applying resets paging, but reloads only
    // when the filter differs by equals from the current one, so choosing the same filter again
    // keeps the list. The new filter is passed to setFilter directly and then stored for later
    // pages.
    override fun applyFilter(filter: FilterModel) {
        if (filter.statusFilter == typeFilter) {
            lastPosition = 1
            page = 1
            checkedLazy = true
            if (filterModel != filter) {
                cardPagerAroundMePlaceAdapter?.removeAll()
                requireView().viewPager?.adapter = null
                mMap!!.clear()
                marker = null
                listPlaceSearch.clear()
                setFilter(filter)
                filterModel = filter
            }
        } else if (filter.statusFilter == typeDisableFilter) {
            lastPosition = 1
            page = 1
            checkedLazy = true
            filterModel = FilterModel()
            if (checkFilter == 1) {
                cardPagerAroundMePlaceAdapter?.removeAll()
                requireView().viewPager?.adapter = null
                mMap!!.clear()
                marker = null
                listPlaceSearch.clear()
                getPlaceData()
            }
        }
    }

    // Reacts only to -20 and only while no places are loaded. Returning from settings with 10
    // places already shown does nothing.
    override fun onDataChanged(intData: Int) {
        if (intData == -20 && listPlaceSearch.size == 0) {
            cardPagerAroundMePlaceAdapter?.removeAll()
            requireView().viewPager?.adapter = null
            mMap?.clear()
            listPlaceSearch.clear()
            checkPermissionLocation()
        }
    }

    // Removes this fragment from the three observers and turns retries off; onViewCreated adds it
    // again when a new view is created.
    override fun onDestroyView() {
        super.onDestroyView()
        placeRequest?.removeObserver(this)
        FilterObserver.getInstance().removeObserver(this)
        IntObserver.getInstance("checkGPS").removeObserver(this)
        placeRequest?.disableRetry()
    }

    // Left empty because this screen uses only getPlace from the PlaceRequest callbacks.
    override fun getInfoPlace(placeModel: PlaceModel) {}

    override fun getMyCommentPlace(records: MutableList<PlaceModel>?) {}

}
