/*
 * Lists phone entries in a dialog that reuses the dialog_contact layout of the social-network
 * list, setting its header texts txtTitleName and txtValue from the type_phone and name_phone
 * strings. showDialog builds a new Dialog on Beeyab.currentActivity and keeps it in the dialog
 * field. It wraps each ContactPlaceModel in a PhoneListItem, binds those items to a linear
 * RecyclerView and shows the dialog; tapping rl dismisses it.
 */
package ir.nordetor.biyab.Dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.ListItem.Contact.PhoneListItem
import ir.nordetor.biyab.Model.ContactPlaceModel
import ir.nordetor.biyab.R

import java.util.ArrayList

class PhoneListDialog {
    var dialog: Dialog? = null
    fun showDialog(list: List<ContactPlaceModel>) {
        dialog = Dialog(Beeyab.currentActivity, R.style.FadeInAnimateDialog)
        // Title removal is requested before setContentView because Android rejects feature
        // requests once content is set.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.attributes.windowAnimations = R.style.FadeInDialogAnimation
        dialog!!.setContentView(R.layout.dialog_contact)
        dialog!!.setCancelable(true)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = dialog!!.window!!.attributes
        dialog!!.window!!.attributes = lp
        // The headers are set after setContentView, since findViewById only searches the installed
        // content view.
        dialog!!.findViewById<AppCompatTextView>(R.id.txtTitleName).text = dialog!!.context.resources.getString(R.string.type_phone)
        dialog!!.findViewById<AppCompatTextView>(R.id.txtValue).text = dialog!!.context.resources.getString(R.string.name_phone)

        dialog!!.findViewById<RelativeLayout>(R.id.rl).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog!!.dismiss()
            }
        })
        // Items follow the order of list, and an empty list binds no rows.
        val items = ArrayList<PhoneListItem>()
        for (contactPlaceModel: ContactPlaceModel in list) {
            items.add(PhoneListItem(contactPlaceModel))
        }
        // This fails if recyclerView is absent or is not a RecyclerView.
        RecyclerViewDataItemAdapter.initializeLinearRecyclerView(dialog!!.findViewById<RecyclerView>(R.id.recyclerView), items)
        dialog!!.show()
    }
}
