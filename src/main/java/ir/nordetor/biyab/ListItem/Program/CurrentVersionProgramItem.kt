/*
 * Binds one app-version row. It shows the version, the release date passed through
 * `Date.convertMiladiToShamsi`, and a nested linear list holding one `TitleCurrentVersionProgram`
 * per description entry, built fresh on each bind.
 */
package ir.nordetor.biyab.ListItem.Program

import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter

import ir.nordetor.biyab.Date.Date
import ir.nordetor.biyab.ListItem.SyntheticDataItem
import ir.nordetor.biyab.Model.CurrentVersionDescriptionModel
import ir.nordetor.biyab.Model.CurrentVersionModel
import ir.nordetor.biyab.R

class CurrentVersionProgramItem(var currentVersion: CurrentVersionModel): SyntheticDataItem<Any>(R.layout.item_recently_changed) {
    override fun initializeView(view: View) {
        containerView.findViewById<AppCompatTextView>(R.id.txtVersion).run {
            text = currentVersion.version
        }

        containerView.findViewById<AppCompatTextView>(R.id.txtUpdateDate).run {
            text = Date.convertMiladiToShamsi(currentVersion.release_date)
        }
        val miniList = mutableListOf<TitleCurrentVersionProgram>()
        // `description` must be non-null; an empty list yields an empty nested list.
        for(i in 0 until currentVersion.description!!.size)
        {
            // Each entry is copied into a new model carrying only `changes_type` and
            // `release_note`, so no other field reaches the child row.
            val currentVesionDescription  = CurrentVersionDescriptionModel()
            currentVesionDescription.changes_type = currentVersion.description!![i].changes_type
            currentVesionDescription.release_note = currentVersion.description!![i].release_note
            miniList.add(TitleCurrentVersionProgram(currentVesionDescription))
        }
        RecyclerViewDataItemAdapter.initializeLinearRecyclerView(containerView.findViewById<RecyclerView>(R.id.recyclerView), miniList)

    }

}
