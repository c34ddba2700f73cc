/*
 * Appends the combobox entries' names to the caller's list in an Anko async block and defaults the
 * selected id to the first entry. Then, on the UI thread, it sets the list as the social network
 * spinner's adapter.
 */
package ir.nordetor.biyab.Fragment

import android.widget.ArrayAdapter
import android.widget.Spinner
import ir.nordetor.biyab.Model.DataComboboxModel
import ir.nordetor.biyab.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadSocialNetworkTask(private  val fragment: EditPlaceFragment, private  val response: List<DataComboboxModel>, private val list: ArrayList<String?>):
    (AnkoAsyncContext<EditPlaceFragment>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<EditPlaceFragment>) {

        for (i in 0 until response.size) {
            // Only index 0 sets idCamboboxSelected, matching the spinner's initial selection; an
            // empty response leaves it unchanged.
            if (i == 0)
                fragment.idCamboboxSelected = response[i].id
            list.add(response[i].name)
        }

        receiver.uiThread {
            // Skips adapter setup if the task was cancelled or the view, spinner or context is
            // gone.
            if (!fragment.threadSocialNetwork!!.isCancelled && fragment.contentView != null && fragment.view!!.findViewById<Spinner>(
                    R.id.spinnerSocialNetwork
                ) != null && fragment.context != null
            ) {
                val arrayAdapter =
                    ArrayAdapter(fragment.requireContext(), android.R.layout.simple_spinner_item, list)
                fragment.view!!.findViewById<Spinner>(R.id.spinnerSocialNetwork)?.adapter = arrayAdapter
            }
        }
    }

}
