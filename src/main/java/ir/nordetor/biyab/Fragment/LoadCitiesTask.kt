/*
 * Collects city names for the place editor in an Anko async block and notes which one matches the
 * place's first address. Then, on the UI thread, it fills the city spinner and selects that city.
 */
package ir.nordetor.biyab.Fragment

import android.widget.ArrayAdapter
import android.widget.Spinner
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadCitiesTask(private val fragment: EditPlaceFragment) : (AnkoAsyncContext<EditPlaceFragment>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<EditPlaceFragment>) {
        val list = ArrayList<String?>()
        var positionMe = 0
        val user = BiyabSharedPreferencesHelper(fragment.context).userModel?.city_id
        // Requires placeModel to have at least one address; cities are matched by name, not id.
        val city_name = fragment.placeModel!!.addresses!![0].city_name
        // With names [A, B, C] and place city B, positionMe ends at 1; no match leaves 0, and with
        // duplicate names the last match wins.
        for (i in 0 until fragment.listCities.size) {
            if (fragment.listCities[i].city_name==city_name) {
                positionMe = i
                fragment.idCities = fragment.listCities[i].city_id
            }
            list.add(fragment.listCities[i].city_name)
        }
        receiver.uiThread {
            if (!fragment.threaddCity!!.isCancelled && fragment.context!=null) {
                val arrayAdapter =
                    ArrayAdapter(fragment.requireContext(), android.R.layout.simple_spinner_item, list)
                fragment.view!!.findViewById<Spinner>(R.id.spinnerCities)?.adapter = arrayAdapter
                fragment.view!!.findViewById<Spinner>(R.id.spinnerCities)?.setSelection(positionMe)
            }
        }
    }
}
