/*
 * Robolectric tests of three shared tools: BaseActivity's permission requests, SmsReceiver's
 * listener and StatefullObserverHandler. TextObserver makes each observer a StringBuilder that
 * appends every string it is informed of, so its text shows in order which data reached it.
 */
package com.talrafen.commontools

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Telephony
import com.talrafen.commontools.Activities.BaseActivity
import com.talrafen.commontools.BroadCastReceiver.SmsReceiver
import com.talrafen.commontools.ObserverBase.StatefullObserverHandler
import com.talrafen.commontools.Utils.Permision.PermisionUtils
import ir.nordetor.biyab.Application.Beeyab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Shaped as the app's FilterObserver: nullable parameters in the override. */
class TextObserver : StatefullObserverHandler<StringBuilder, String>() {
    /**
     * The !! holds because the test adds only StringBuilder observers.
     */
    override fun informObserverInternal(observer: StringBuilder?, data: String?) { observer!!.append(data) }
}

@RunWith(RobolectricTestRunner::class)
class CommonToolsTest {

    /**
     * Requests CAMERA and returns which callback ran, or "" if none did; with a result it answers
     * the shadow's last request, with null it answers nothing.
     */
    private fun permissionAnswer(activity: BaseActivity, result: Int?): String {
        var answer = ""
        activity.requestPermisions(arrayOf(Manifest.permission.CAMERA), object : PermisionUtils.PermisionGrantListener {
            override fun onPermisionGranted() { answer = "granted" }
            override fun onPermisionDenied() { answer = "denied" }
        })
        // The request code and permissions are taken from the shadow so the answer matches exactly
        // what requestPermisions asked for.
        if (result != null) {
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
        return answer
    }

    @Test
    fun permissionGrantAndDenyReachTheRightCallback() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        assertEquals("denied", permissionAnswer(activity, PackageManager.PERMISSION_DENIED))
        assertEquals("granted", permissionAnswer(activity, PackageManager.PERMISSION_GRANTED))
        // Once the application holds CAMERA, no answer is given, so "granted" shows the listener
        // was called during the request itself.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals("granted", permissionAnswer(activity, null))
    }

    @Test
    fun anSmsBroadcastReachesTheBoundListenerWithItsBody() {
        var received = listOf<String>()
        SmsReceiver.bindListener { source, text -> received = listOf(source, text) }
        // The body's 17 characters become 34 bytes in UTF-16BE, the length byte placed before
        // them.
        val body = "Biyab code: 12345"
        // SMS-DELIVER from +989121234567, UCS-2 body
        val pdu = "0004 0C91 891912325476 00 08 42107121436500".replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray() +
            byteArrayOf((body.length * 2).toByte()) + body.toByteArray(Charsets.UTF_16BE)
        Beeyab.context.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
        // Idling the main looper lets the receiver run before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("+989121234567", body), received)
    }

    @Test
    fun handlerInformsItsObserversAndKeepsTheLastData() {
        val handler = TextObserver()
        val (kept, removed) = StringBuilder() to StringBuilder()
        handler.addObserver(kept)
        handler.addObserver(removed)
        handler.informObservers("a")
        // removed gets "a" only, kept gets "a" then "b", giving "ab" and "a".
        handler.removeObserver(removed)
        handler.informObservers("b")
        assertEquals(listOf("ab", "a"), listOf(kept.toString(), removed.toString()))
        // data is the last informed value, and only kept remains counted.
        assertEquals("b", handler.data)
        assertEquals(1, handler.observersCount)
    }
}
