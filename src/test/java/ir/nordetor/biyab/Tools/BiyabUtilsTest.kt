/*
 * Checks BiyabUtils: the mobile and landline validators against strings they must accept and
 * strings they must reject, and the distance function in kilometres. It also checks GetMyLocation
 * and GPSEnable against Robolectric's LocationManager shadow, both before and after a last known
 * GPS fix is set.
 */
package ir.nordetor.biyab.Tools

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BiyabUtilsTest {

    @Test
    fun mobileNumberIs09AndNineDigits() {
        // Each number is passed as the assertion message, so a failing case names itself.
        listOf("09121234567", "09351234567", "09901234567").forEach { assertTrue(it, BiyabUtils.validPhoneNumber(it)) }
        // The rejected mobile numbers are an empty string, one without the leading 0, one with 10
        // digits, one with 12 digits, the +98 form, one with spaces, and a landline.
        listOf("", "9121234567", "0912123456", "091212345678", "+989121234567", "0912 123 4567", "02188776655")
            .forEach { assertFalse(it, BiyabUtils.validPhoneNumber(it)) }
    }

    @Test
    fun landlineNumberHasAreaCodeAndEightDigits() {
        listOf("02188776655", "03132345678", "05138445566").forEach { assertTrue(it, BiyabUtils.validConstantPhoneNumber(it)) }
        // The rejected landlines include one whose eight digits start with 0 after the area code,
        // a mobile number, and one written with a hyphen.
        listOf("", "88776655", "2188776655", "0218877665", "021887766551", "02108776655", "09121234567", "021-88776655")
            .forEach { assertFalse(it, BiyabUtils.validConstantPhoneNumber(it)) }
    }

    @Test
    fun distanceIsInKilometres() {
        assertEquals(0.0, BiyabUtils.calculateDistance(35.7, 51.4, 35.7, 51.4), 1e-9)
        // one degree of latitude
        assertEquals(111.19, BiyabUtils.calculateDistance(35.0, 51.4, 36.0, 51.4), 0.01)
        // 0.5 / 111.195 of a degree of latitude should come to half a kilometre, within 1 metre.
        assertEquals(0.5, BiyabUtils.calculateDistance(35.0, 51.4, 35.0 + 0.5 / 111.195, 51.4), 0.001)
    }

    @Test
    fun locationIsZeroWithoutAFix() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The provider is on and the permission is granted, but with no fix yet the latitude is
        // 0.0.
        assertEquals(0.0, GetMyLocation(app).latitude, 0.0)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4; time = 1 })
        val location = GetMyLocation(app)
        assertEquals(35.7, location.getLatitude(), 0.0)
        assertEquals(51.4, location.longitude, 0.0)
        assertTrue(GPSEnable.isOn(app))
    }
}
