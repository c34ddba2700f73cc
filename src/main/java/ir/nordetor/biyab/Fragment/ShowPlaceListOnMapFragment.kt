/*
 * Shows the places in DataHolder.listPlace as map markers, paired with a swipeable card pager, and
 * keeps both on the same selected place. onViewCreated builds the adapter and requests the map
 * asynchronously. onMapReady then wires the back button and marker listeners and fills the pager,
 * so everything that touches mMap runs only after the map arrives. Every selection, from a page
 * swipe or a marker tap, goes through getPositionSelect. It clears the map, redraws all markers
 * with the selected one larger, moves the camera to it and animates it dropping in. Tapping a
 * marker's info window opens ShowPlaceActivity for that place.
 */
package ir.nordetor.biyab.Fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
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

import ir.nordetor.biyab.Activity.ShowPlaceActivity
import ir.nordetor.biyab.Adapter.CardPagerAroundMePlaceAdapter
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.Tools.ShadowTransformer

class ShowPlaceListOnMapFragment : Fragment(), OnMapReadyCallback {
    private var contentView: View? = null
    private var mMap: GoogleMap? = null
    private var bundle = Bundle()
    private var cardPagerAroundMePlaceAdapter: CardPagerAroundMePlaceAdapter? = null
    /**
     * Built in setDataPlace over the pager and adapter, with scaling enabled so cards resize as
     * they scroll.
     */
    private var mCardShadowTransformer: ShadowTransformer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_show_on_map, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cardPagerAroundMePlaceAdapter = CardPagerAroundMePlaceAdapter()
        initilize()
        // Runs after the adapter exists, because onMapReady fills that adapter through
        // setDataPlace.
        initializeMap()
    }

    private fun initilize() {
        val iconLocation = requireView().findViewById<AppCompatImageView>(R.id.iconLocation)
        iconLocation.visibility = View.GONE
    }

    private fun onClick() {
        requireView().findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener {
            Beeyab.fragmentManagerV4.popBackStack()
        }

        // Markers are matched to places by title against place name, and the first match wins. Two
        // places with the same name therefore always select the earlier one, and an unmatched
        // title falls back to index 0. Returning true consumes the click, so the info window is
        // shown explicitly below.
        mMap!!.setOnMarkerClickListener(object : GoogleMap.OnMapClickListener,
            GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker?): Boolean {
                var id: Int = 0
                var itemPlace = PlaceModel()
                for (i in 0 until DataHolder.listPlace.size) {
                    if (marker?.title == DataHolder.listPlace[i].name) {
                        itemPlace = DataHolder.listPlace[i]
                        id = i
                        break
                    }
                }
                val viewPager: ViewPager = requireView().findViewById(R.id.viewPager)
                viewPager.currentItem = id
                getPositionSelect(id)
                marker!!.showInfoWindow()
                return true
            }

            override fun onMapClick(p0: LatLng?) {

            }
        })

        // Also looks the place up by name; if no name matches, the intent carries the fields of an
        // empty PlaceModel.
        mMap!!.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(marker: Marker) {
                var itemPlace = PlaceModel()

                for (i in 0 until DataHolder.listPlace.size) {
                    if (marker.title == DataHolder.listPlace[i].name) {
                        itemPlace = DataHolder.listPlace[i]
                        break
                    }
                }
                // Passes the place's pelak, name, both category names and address as extras, then
                // starts the activity with a slide-left transition.
                val intent = Intent(context, ShowPlaceActivity::class.java)
                intent.putExtra("pelak", itemPlace.pelak)
                intent.putExtra("name", itemPlace.name)
                intent.putExtra("category1", itemPlace.level1_name)
                intent.putExtra("category2", itemPlace.level2_name)
                intent.putExtra("address", itemPlace.address)
                Beeyab.currentActivity.startActivity(intent)
                Beeyab.currentActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)

            }
        })

    }

    //initialize map
    private fun initializeMap() {
        // Requests the map only when none is held. onMapReady sets mMap and onDestroyView clears
        // it, so each new view asks once. The cast expects the layout's map id to hold a
        // SupportMapFragment.
        if (mMap == null) {
            val mapFragment =
                childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            mapFragment.getMapAsync(this)
        }


    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map goes with the view, so a new view asks for its own.
        mMap = null
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        onClick()
        if (DataHolder.listPlace != null)
            setDataPlace(DataHolder.listPlace)

    }

    private fun setDataPlace(listPlace: List<PlaceModel>?) {
        // Cards are added in list order, so pager page i shows DataHolder.listPlace[i];
        // getPositionSelect and the marker handler rely on this index match.
        for (i in 0 until listPlace!!.size)
            cardPagerAroundMePlaceAdapter!!.addCardItem(listPlace[i])

        mCardShadowTransformer =
            ShadowTransformer(
                requireView().findViewById(R.id.viewPager),
                cardPagerAroundMePlaceAdapter!!
            )
        mCardShadowTransformer!!.enableScaling(true)

        val viewPager: ViewPager = requireView().findViewById(R.id.viewPager)
        viewPager.adapter = cardPagerAroundMePlaceAdapter
        requireView().findViewById<ViewPager>(R.id.viewPager)
            .setPageTransformer(false, mCardShadowTransformer)
        // With any cards, the pager jumps to page 1, is mirrored horizontally by the 180° Y
        // rotation, and page 1 is selected on the map. For a one-place list, getPositionSelect
        // uses index 0 instead.
        if (cardPagerAroundMePlaceAdapter!!.count > 0) {


            requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, true)
            requireView().findViewById<ViewPager>(R.id.viewPager).rotationY = 180F

            getPositionSelect(1)
        }

        requireView().findViewById<ViewPager>(R.id.viewPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) {
                }

                // Each swipe to a new page reselects that place on the map, keeping markers and
                // camera in step with the cards.
                override fun onPageSelected(position: Int) {
                    getPositionSelect(position)
                }

                override fun onPageScrollStateChanged(state: Int) {
                }

            })

    }
    /**
     * Snaps the camera to the point, then animates over 2000 ms to zoom 16 on the same target,
     * with no completion callback.
     */
    private fun moveCamera(lat: Double, lng: Double) {
        mMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
        val cameraPosition =
            CameraPosition.Builder()
                .target(LatLng(lat, lng))      // Sets the center of the map to the location

                .zoom(16f)                   // Sets the zoom
                .build()                   // Creates a CameraPosition from the builder
        mMap!!.animateCamera(
            CameraUpdateFactory.newCameraPosition(cameraPosition),
            2000,
            null
        )
    }

    //set marker on map
    private fun getPositionSelect(position: Int) {
        // Clearing removes every marker, so each selection redraws the whole list rather than
        // updating two markers.
        mMap?.clear()
        var itemPlace: PlaceModel = PlaceModel()
        // A one-place list always uses index 0 whatever position is asked for, which covers the
        // page-1 request from setDataPlace.
        if (DataHolder.listPlace.size == 1) {
            itemPlace = DataHolder.listPlace[0]
        } else {

            itemPlace = DataHolder.listPlace[position]
        }

        for (i in 0 until DataHolder.listPlace.size) {
            // geo_point is read as "lat,lng" with spaces removed. For example, "35.7, 51.4" gives
            // latitude 35.7 and longitude 51.4.
            val latLngList: List<String> = DataHolder.listPlace[i].geo_point.replace(" ", "").split(",")
            // Only the entry equal to the selected place gets the camera move and the "1" style
            // marker; all others get "0".
            if (itemPlace == DataHolder.listPlace[i]) {
                moveCamera(latLngList[0].toDouble(), latLngList[1].toDouble())

                setMarkerToMap(
                    "1",
                    latLngList[0].toDouble(),
                    latLngList[1].toDouble(),
                    DataHolder.listPlace[i].name
                )
            } else {

                setMarkerToMap(
                    "0",
                    latLngList[0].toDouble(),
                    latLngList[1].toDouble(),
                    DataHolder.listPlace[i].name
                )
            }
        }


    }

    //add a marker with a scaled pin icon
    private fun setMarkerToMap(check: String, lat: Double, lng: Double, name: String) {
        val sizeWith: Int
        val sizeHeight: Int
        val bit: Bitmap

        // "1" selects the large 90×108 pin for the chosen place; any other value gives the 50×60
        // unselected pin.
        if (check == "1") {
            sizeWith = 90
            sizeHeight = 108
            val imageBitmap = resources.getDrawable(R.drawable.pin_location) as BitmapDrawable
            bit = Bitmap.createScaledBitmap(
                imageBitmap.bitmap, // image source
                sizeWith, // size width
                sizeHeight, // size height
                false // filter
            )

        } else {
            sizeWith = 50
            sizeHeight = 60
            val imageBitmap =
                resources.getDrawable(R.drawable.pin_location_unselect) as BitmapDrawable
            bit = Bitmap.createScaledBitmap(
                imageBitmap.bitmap, // image source
                sizeWith, // size width
                sizeHeight, // size height
                false // filter
            )
        }


        val markerOptions =
            MarkerOptions().apply {
                draggable(true)
                icon(BitmapDescriptorFactory.fromBitmap(bit))
                position(LatLng(lat, lng))
                title(name)
            }
        val marker = mMap!!.addMarker(markerOptions)
        // Only the selected marker shows its info window and the drop animation; the others appear
        // in place at once.
        if (check == "1") {
            marker.showInfoWindow()
            startDropMarkerAnimation(marker)
        }


    }


    private fun startDropMarkerAnimation(marker: Marker) {
        val target: LatLng = marker.getPosition()
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val proj: Projection = mMap!!.projection
        val targetPoint: Point = proj.toScreenLocation(target)
        // Duration grows with the marker's screen height. A target at y = 500 px gives 200 + 500 ×
        // 0.8 = 600 ms, so lower markers fall longer.
        val duration: Long = (200 + targetPoint.y * 0.8).toLong()
        // The drop starts from the top edge of the screen
        val startPoint: Point = proj.toScreenLocation(marker.getPosition())
        // Keeping x and zeroing y makes the drop a straight vertical fall to the target.
        startPoint.y = 0
        val startLatLng: LatLng = proj.fromScreenLocation(startPoint)
        val interpolator = LinearOutSlowInInterpolator()
        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                // t is the elapsed share of the duration passed through a decelerating curve, so
                // the marker moves fast at first and slows near the target.
                val t = interpolator.getInterpolation(
                    elapsed.toFloat()
                            / duration
                )
                // Linear blend between the start and the target: t = 0 sits at the top edge, and t
                // = 1 sits on the target.
                val lng: Double = t * target.longitude + (1 - t) * startLatLng.longitude
                val lat: Double = t * target.latitude + (1 - t) * startLatLng.latitude
                marker.setPosition(LatLng(lat, lng))
                // The loop stops once the interpolated t reaches 1.
                if (t < 1.0) { // Post again 2ms later.
                    handler.postDelayed(this, 2)
                }
            }
        })
    }

}
