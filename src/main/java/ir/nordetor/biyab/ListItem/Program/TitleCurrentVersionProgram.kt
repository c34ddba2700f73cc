/*
 * Binds one change entry of a version: its change type and its release note go into two text
 * views. `CurrentVersionProgramItem` creates one of these for each description entry.
 */
package ir.nordetor.biyab.ListItem.Program

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import ir.nordetor.biyab.ListItem.SyntheticDataItem
import ir.nordetor.biyab.Model.CurrentVersionDescriptionModel
import ir.nordetor.biyab.R

class TitleCurrentVersionProgram(var currentVersion: CurrentVersionDescriptionModel) :SyntheticDataItem<Any>(R.layout.item_recently_changed_list) {
    override fun initializeView(view: View) {
        containerView.findViewById<AppCompatTextView>(R.id.txtTypeDetailsChanged).run {
            text = currentVersion.changes_type
        }

        containerView.findViewById<AppCompatTextView>(R.id.txtDetailsChanged).run {
            text = currentVersion.release_note
        }
    }
}
