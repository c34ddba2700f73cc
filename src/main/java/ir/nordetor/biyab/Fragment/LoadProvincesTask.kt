/*
 * Works like the city loader but matches provinces by id. Then, on the UI thread, it fills and
 * selects the province spinner and hands the chosen id to the city selection helper.
 */
package ir.nordetor.biyab.Fragment

import android.widget.ArrayAdapter
import android.widget.Spinner
import ir.nordetor.biyab.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadProvincesTask(private val fragment: EditPlaceFragment) : (AnkoAsyncContext<EditPlaceFragment>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<EditPlaceFragment>) {
        val list = ArrayList<String?>()
        var positionMe = 0
        for (i in 0 until fragment.listProvinces.size) {
            // No matching id leaves positionMe at 0 and idProvinces unchanged; with repeated ids
            // the last one is kept.
            if (fragment.listProvinces[i].province_id==fragment.placeModel!!.addresses!![0].province_id){
                positionMe = i
                fragment.idProvinces = fragment.listProvinces[i].province_id
            }
            list.add(fragment.listProvinces[i].province_name)
        }
        receiver.uiThread {
            if (!fragment.threaddProvinces!!.isCancelled && fragment.contentView != null) {
                val arrayAdapter =
                    ArrayAdapter(fragment.requireContext(), android.R.layout.simple_spinner_item, list)
                fragment.view!!.findViewById<Spinner>(R.id.spinnerProvinces)?.adapter = arrayAdapter
                fragment.view!!.findViewById<Spinner>(R.id.spinnerProvinces)?.setSelection(positionMe)
                // Called only after the spinner is filled, so the helper gets the matched province
                // id.
                fragment.citySelectionUiHelper?.provinceSelected(fragment.idProvinces)
            }
        }
    }
}
