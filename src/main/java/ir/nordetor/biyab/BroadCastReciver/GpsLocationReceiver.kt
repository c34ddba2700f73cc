/*
 * Reacts to the location-providers-changed broadcast only while Beeyab.currentActivity is set: it
 * registers itself on the "checkGPS" IntObserver channel, then informs that channel's observers
 * with -20. Its own onDataChanged does nothing.
 */
package ir.nordetor.biyab.BroadCastReciver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Observer.IntObserver

class GpsLocationReceiver : BroadcastReceiver(), IntObserver.IntDataObserver {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action!!.matches("android.location.PROVIDERS_CHANGED".toRegex()) &&
            Beeyab.currentActivity != null
        ) {
            IntObserver.getInstance("checkGPS").addObserver(this)
            IntObserver.getInstance("checkGPS").informObservers(-20)
        }
    }

    override fun onDataChanged(intData: Int) {
    }
}
