package ir.nordetor.biyab.Tools

import android.content.Context
import android.location.LocationManager

object GPSEnable {
    /** True when the GPS or the network location provider is on. */
    fun isOn(context: Context?): Boolean {
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
