/*
 * Lets the user pick a place's position on a Google map as step two of a place registration, and
 * stores it as a "latitude,longitude" string in DataHolder.placeModel.geo_point. Once the view
 * exists, the fragment asks for the map asynchronously. onMapReady then sets up the map, follows
 * camera moves, requests the fine location permission and wires the buttons. With permission
 * granted and location services on, findLocationMe moves the camera to the device position;
 * otherwise a no-GPS image and a button that opens the system location settings are shown. Coming
 * back from those settings is reported on the shared "checkGPS" IntObserver channel, which leads
 * back into the location check.
 */
package ir.nordetor.biyab.Fragment.RegisterPlace

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import com.talrafen.commontools.Activities.BaseActivity
import com.talrafen.commontools.Utils.Permision.PermisionUtils
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Dialog.FaileGPSDialog
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.Tools.GPSEnable
import ir.nordetor.biyab.Tools.GetMyLocation

/**
 * Listens on two IntObserver channels from onViewCreated until onDestroy, and gets values from
 * both through onDataChanged.
 */
class Step2Fragment : ViewContainerFragment(),OnMapReadyCallback,IntObserver.IntDataObserver {
    private var contentView: View? = null
    private lateinit var mapFrag:SupportMapFragment
    /**
     * Null until onMapReady stores the map.
     */
    var  mMap:GoogleMap?=null
    /**
     * Both are set to 1 once a location fix has moved the camera, and nothing in this class resets
     * them.
     */
    var checkFragment = 0
    var checkGps = 0
    /**
     * Serves both as a state flag and as the request code sent with the location settings intent:
     * it is 0 at start and after a fix, and 1 after permission was granted and settings were
     * opened.
     */
    private var GPS_CODE = 0

    override val viewRes: Int get() {
        return R.layout.fragment_register_place_step2;
    }
    override fun onDestroy() {
        super.onDestroy()
        // Undoes the two registrations made in onViewCreated, so the shared channels stop calling
        // into this fragment.
        IntObserver.getInstance("StepperRegister").removeObserver(this)
        IntObserver.getInstance("checkGPS").removeObserver(this)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        IntObserver.getInstance("StepperRegister").addObserver(this)
        IntObserver.getInstance("checkGPS").addObserver(this)
        // The location settings screen is started from the activity, so its result goes to the
        // activity; this listener passes it on to this fragment's onActivityResult below.
        // Assigning it replaces any listener the activity already held.
        Beeyab.currentActivity.onActivityResultListener = object : BaseActivity.OnActivityResultListener {
            override fun onActivityResult(
                    requestCode: Int,
                    resultCode: Int,
                    data: Intent?
            ) {
                this@Step2Fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        initilize()
    }
    private fun  initilize() {
        initializeMap()
    }
    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // GPS_CODE becomes 1 only after permission was granted and the location settings screen
        // was opened; a location found sets it back, so later results and resumes no longer re-run
        // the location check.
        if (GPS_CODE == 1) {
            IntObserver.getInstance("checkGPS").informObservers(-20)
        }
    }
    private fun  initializeMap() {
        // Only the first call asks for the map; onMapReady calls this again after storing mMap,
        // and that call does nothing.
        if (mMap==null) {
            // Throws if mapRegister is not present as a SupportMapFragment in this fragment's child
            // fragment manager.
            mapFrag = childFragmentManager.findFragmentById(R.id.mapRegister) as SupportMapFragment
            mapFrag.getMapAsync(this)
        }
    }
    private fun  onClick() {
        // Called from onMapReady, so none of these buttons respond until the map has loaded.
        requireView().findViewById<RelativeLayout>(R.id.fabOk).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Shows a short toast and blocks moving on until a geo point has been written by
                // the camera listener, a location fix or a map tap.
                if (DataHolder.placeModel.geo_point=="") {
                    Toast.makeText(Beeyab.context,"لطفا مختصات مکان را جاگذاری نمایید",Toast.LENGTH_SHORT).show()
                } else {
                    // Sends 2 on the stepper channel; onDataChanged below ignores 2, because only
                    // -20, -1 and -2 start a location check.
                    IntObserver.getInstance("StepperRegister").informObservers(2)
                }
            }
        })
        requireView().findViewById<RelativeLayout>(R.id.fabLocation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@Step2Fragment.findLocationMe();
            }
        })
        requireView().findViewById<Button>(R.id.btnTurnOnGps).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@Step2Fragment.checkPermissionLocationBtn();
            }
        })
        if (mMap!=null) {
            // A tap and a long press both ignore the touched point and work out the place from the
            // visible region in getCenterPositionMap.
            mMap!!.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                override fun onMapClick(latLng: LatLng) {
                    this@Step2Fragment.getCenterPositionMap();
                }
            });
        }
        if (mMap!=null) {
            mMap!!.setOnMapLongClickListener(object : GoogleMap.OnMapLongClickListener {
                override fun onMapLongClick(latLng: LatLng) {
                    this@Step2Fragment.getCenterPositionMap();
                }
            });
        }
    }
    private fun  checkPermissionLocationBtn() {
        // Unlike checkPermissionLocation, a grant here does not look for a location directly; it
        // opens the system location settings, and the check runs when the fragment resumes or a
        // result comes back.
        Beeyab.currentActivity.requestPermisions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),object :
                PermisionUtils.PermisionGrantListener {
            override fun onPermisionGranted() {
                GPS_CODE = 1
                Beeyab.currentActivity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        GPS_CODE)
            }
            // A denial leaves the no-GPS views as they are.
            override fun onPermisionDenied() {
            }
        })
    }
    override fun onResume() {
        super.onResume()
        // Starts the location check on every resume while GPS_CODE is 1, so coming back from the
        // settings screen retries even if no activity result arrives.
        if (GPS_CODE==1) {
            IntObserver.getInstance("checkGPS").informObservers(-20)
        }
    }
    override fun onMapReady(googleMap: GoogleMap) {
            this.mMap = googleMap
        initializeMap()
        if (this.mMap!=null) {
            // Every camera move writes its target, the map center, as the place's geo point; it
            // does not move the camera again, which would report another change.
            this.mMap!!.setOnCameraChangeListener(object : GoogleMap.OnCameraChangeListener {
                override fun onCameraChange(position: CameraPosition) {
                    this@Step2Fragment.setGeoPointPlace(position.target.latitude, position.target.longitude);
                }
            });
        }
        if (this.mMap!=null) {
            // The three blocks hide the built-in my-location button, the compass and the map
            // toolbar; fabLocation does the my-location job instead.
            var settings:UiSettings = this.mMap!!.uiSettings
            if ((settings!=null)) {
                settings.setMyLocationButtonEnabled(false);
            }
        }
        if (this.mMap!=null) {
            var settings:UiSettings = this.mMap!!.uiSettings
            if ((settings!=null)) {
                settings.setCompassEnabled(false);
            }
        }
        if (this.mMap!=null) {
            var settings:UiSettings = this.mMap!!.uiSettings
            if ((settings!=null)) {
                settings.setMapToolbarEnabled(false);
            }
        }
        // The permission is requested before the listeners are wired, and a grant goes straight to
        // findLocationMe.
        checkPermissionLocation()
        onClick()
    }
    private fun  checkPermissionLocation() {
        // Uses its own PermisionUtils on the current activity, not the activity's
        // requestPermisions used by the button path.
        var permisionUtils:PermisionUtils = PermisionUtils(Beeyab.currentActivity)
        permisionUtils.requestPermisions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),object :
                PermisionUtils.PermisionGrantListener {
            override fun onPermisionGranted() {
                this@Step2Fragment.findLocationMe();
            }
            override fun onPermisionDenied() {
            }
        })
    }
    internal fun  findLocationMe() {
        // This only checks whether location services are switched on; the position itself is read
        // half a second later.
        if (GPSEnable.isOn(context)) {
            requireView().findViewById<ImageView>(R.id.img_no_gps).setVisibility(View.GONE);
            requireView().findViewById<Button>(R.id.btnTurnOnGps).setVisibility(View.GONE);
            requireView().findViewById<AppCompatImageView>(R.id.iconLocation).setVisibility(View.VISIBLE);
            // The position is read through GetMyLocation only after the 500 ms delay.
            Beeyab.handler.postDelayed(object : Runnable {
                override fun run() {
                    var myLocation:GetMyLocation = GetMyLocation(Beeyab.context)
                    // Both coordinates are cut to Int before the comparison, so any value strictly
                    // between -1 and 1 counts as missing: a latitude of 0.6 gives 0 and the fix is
                    // rejected, while 35.7 gives 35 and passes.
                    if (!(myLocation.latitude.toInt()==0) &&
                            !(myLocation.longitude.toInt()==0)) {
                        this@Step2Fragment.checkGps = 1
                        this@Step2Fragment.GPS_CODE = 0
                        if (this@Step2Fragment.mMap!=null) {
                            // The jump puts the camera on the spot at once at the current zoom;
                            // the animation below then zooms to 16 over 2000 ms with no completion
                            // callback.
                            this@Step2Fragment.mMap!!.moveCamera(
                                    CameraUpdateFactory
                                            .newLatLng(
                                                    LatLng(myLocation.latitude,
                                                            myLocation.longitude
                                                    )
                                            )
                            )
                        }
                        var cPos:CameraPosition = CameraPosition.builder()
                                .target(LatLng(myLocation.latitude,
                                        myLocation.longitude
                                )
                                )
                                .zoom(16.0f).build()
                        if (this@Step2Fragment.mMap!=null) {
                            this@Step2Fragment.mMap!!.animateCamera(
                                    CameraUpdateFactory.newCameraPosition(cPos),
                                    2000,null
                            )
                        }
                        // Stores the device position as the place, but the camera animation above
                        // changes the camera, so the camera change listener then replaces it with
                        // the camera's target.
                        this@Step2Fragment.setGeoPointPlace(myLocation.latitude,
                                myLocation.longitude
                        )
                        this@Step2Fragment.checkFragment = 1
                    }
                    else {
                        // When a fix is rejected, the dialog's callback starts the whole check
                        // again, including the 500 ms wait.
                        FaileGPSDialog().showDialog {
                            this@Step2Fragment.findLocationMe();
                        }
                    }
                }
            },500)
        }
        else {
            // Location services are off, so the location icon is swapped for the no-GPS image and
            // the button that leads to the settings.
            requireView().findViewById<AppCompatImageView>(R.id.iconLocation).setVisibility(View.GONE);
            requireView().findViewById<ImageView>(R.id.img_no_gps).setVisibility(View.VISIBLE);
            requireView().findViewById<Button>(R.id.btnTurnOnGps).setVisibility(View.VISIBLE);
        }
    }
    override fun onDataChanged(intData: Int) {
        // All three codes are handled the same way: each asks for the permission again, and a
        // grant runs findLocationMe again.
        if (intData==-20) {
            checkPermissionLocation()
        }
        if (intData==-1) {
            checkPermissionLocation()
        }
        if (intData==-2) {
            checkPermissionLocation()
        }
    }
    internal fun  setGeoPointPlace(latitude:Double,longitude:Double) {
        // Double.toString keeps full precision; for example, 35.7 and 51.4 give "35.7,51.4".
        DataHolder.placeModel.geo_point = latitude.toString()+","+longitude.toString()
    }
    private fun  setMarkerToMap(latitude:Double,longitude:Double) {
        // Clears every marker and shape on the map, so at most one pin from this method stays.
        if (this.mMap!=null) {
            this.mMap!!.clear()
        }
        var w:Int = 65
        var h:Int = 78
        var imageBitmap:Drawable? = this.resources.getDrawable(R.drawable.pin_location)
        // Throws ClassCastException if pin_location is not a bitmap drawable; otherwise the bitmap
        // is scaled to 65 by 78 pixels without filtering.
        var bitmap:Bitmap = (imageBitmap as BitmapDrawable).getBitmap()
        val smallMarker = Bitmap.createScaledBitmap(bitmap, w, h, false)
        val smallMarkerIcon = BitmapDescriptorFactory.fromBitmap(smallMarker)
        this.mMap!!.addMarker(MarkerOptions().icon(smallMarkerIcon).position(
                LatLng(latitude, longitude)
        ))
    }
    private fun  getCenterPositionMap() {
        var latLng:LatLng = this.mMap!!.getCameraPosition().target
        var visibleRegion:VisibleRegion? = null
        var projection:Projection? = null
        if (this.mMap!=null) {
            projection = this.mMap!!.getProjection()
        }
        visibleRegion = projection!!.getVisibleRegion()
        // The screen points of the far-right and near-left corners are halved to get a center. For
        // example, farRight at (1080, 0) and nearLeft at (0, 1920) give (540, 960), which is then
        // turned back into a LatLng.
        var topRight:Point = this.mMap!!.getProjection().toScreenLocation(visibleRegion!!.farRight)
        var bottomLeft:Point = this.mMap!!.getProjection().toScreenLocation(visibleRegion!!.nearLeft)
        var centerPoint:Point = Point(topRight.x / 2, bottomLeft.y / 2)
        var centerLatLngCenterMap:LatLng = this.mMap!!.getProjection().fromScreenLocation(centerPoint)
        // The point is stored first and then the camera animates there; that fires the camera
        // listener, which overwrites the point with the new target.
        this.setGeoPointPlace(centerLatLngCenterMap.latitude, centerLatLngCenterMap.longitude)
        this.mMap!!.animateCamera(CameraUpdateFactory.newLatLng(centerLatLngCenterMap))
    }
    /**
     * Consumes every event by returning true; the down, each move and the up all recompute the
     * center and animate toward it.
     */
    private val handleTouch = object : View.OnTouchListener {
        override fun onTouch(v:View, event:MotionEvent):Boolean {
            var x:Float = event.x
            var y:Float = event.y
            when (event.action) {
                MotionEvent.ACTION_DOWN -> this@Step2Fragment.getCenterPositionMap()
                MotionEvent.ACTION_UP -> this@Step2Fragment.getCenterPositionMap()
                MotionEvent.ACTION_MOVE -> this@Step2Fragment.getCenterPositionMap()
            }
            return true
        }
    }


}
