/*
 * Shows a full-screen map centred on the position stored in DataHolder and writes the camera
 * centre back there as the user pans. The view registers with the setPoint IntObserver on creation
 * and unregisters when it is destroyed. The map is requested asynchronously, and onMapReady then
 * installs the camera listener and the back button and makes the first camera move. Leaving
 * through the back button notifies setPoint observers with 6 before popping the fragment.
 */
package ir.nordetor.biyab.Fragment

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.DataHolder

import kotlinx.android.synthetic.main.fragment_show_on_map.*

class ShowFullMapFragment : Fragment(), OnMapReadyCallback,
    IntObserver.IntDataObserver {

    private lateinit var contentView: View

    private var mMap: GoogleMap? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        contentView = inflater.inflate(R.layout.fragment_show_on_map, container, false)

        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Paired with removeObserver in onDestroyView, so each view lifetime registers once.
        IntObserver.getInstance("setPoint").addObserver(this)

        initilize()
        initializeMap()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        IntObserver.getInstance("setPoint").removeObserver(this)
    }

    // Notifications on setPoint reach this fragment but are ignored.
    override fun onDataChanged(intData: Int) {

    }

    private fun onClick() {
        // This listener is attached only from onMapReady, so the back button has no handler until
        // the map has loaded.
        rlBack.setOnClickListener {
            IntObserver.getInstance("setPoint")
                .informObservers(6)
            Beeyab.fragmentManagerV4.popBackStack()
        }
    }

    private fun initializeMap() {

        // Requests the map only when none is held; the map arrives through onMapReady.
        if (mMap == null) {
            (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(
                this
            )
        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap

        // Each camera change writes its target, the map centre, into DataHolder without moving the
        // camera again, which would report another change.
        mMap?.setOnCameraChangeListener { setGeoPointPlace(it.target.latitude, it.target.longitude) }
        onClick()
        moveCamera(DataHolder.lat.toDouble(), DataHolder.lon.toDouble())
    }

    private fun moveCamera(latitude: Double, longitude: Double) {
        // Jumps straight to the point, then animates over 2000 ms to zoom 16 on the same target.
        mMap!!.moveCamera(
            CameraUpdateFactory.newLatLng(
                LatLng(
                    latitude,
                    longitude
                )
            )
        )

        val cameraPosition = CameraPosition.builder()
            .target(
                LatLng(
                    latitude,
                    longitude
                )
            )
            .zoom(16f)
            .build()

        this.mMap!!.animateCamera(
            CameraUpdateFactory
                .newCameraPosition(cameraPosition), 2000, null
        )
    }

    private fun setMarkerToMap(latitude: Double, longitude: Double) {
        // Scales the pin image to 70 by 84 pixels; the drawable must be a BitmapDrawable, or the
        // cast throws.
        val bitMap = Bitmap.createScaledBitmap(
            (resources.getDrawable(R.drawable.pin_location) as BitmapDrawable).bitmap,
            70,
            84, false
        )

        val markerOptions = MarkerOptions()

        markerOptions.draggable(true)
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitMap))

        markerOptions.position(
            LatLng(
                latitude,
                longitude
            )
        )

        mMap!!.addMarker(markerOptions)
    }

    private fun getCenterPositionMap() {
        val centerLatLng = mMap!!.cameraPosition.target

        val projection: Projection = mMap?.projection!!


        val visibleRegion: VisibleRegion = projection.visibleRegion

        // farRight is the top-right corner and nearLeft the bottom-left, so halving the first's x
        // and the second's y gives the screen centre, e.g. a 1080 by 1920 map gives (540, 960).
        val x: Point = mMap!!.projection.toScreenLocation(visibleRegion.farRight)

        val y: Point = mMap!!.projection.toScreenLocation(visibleRegion.nearLeft)

        val centerPoint = Point(x.x / 2, y.y / 2)

        val centerFromPoint: LatLng = mMap!!.projection.fromScreenLocation(centerPoint)

        // The centre goes into DataHolder, so it holds the position shown.
        setGeoPointPlace(centerFromPoint.latitude, centerFromPoint.longitude)

        mMap!!.animateCamera(CameraUpdateFactory.newLatLng(centerFromPoint))
    }

    private fun setGeoPointPlace(latitude: Double, longitude: Double) {
        DataHolder.lat = latitude.toString()
        DataHolder.lon = longitude.toString()
    }

    private fun initilize() {
    }
}
