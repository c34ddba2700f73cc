/*
 * Shows a cancelable, title-less dialog with a transparent background that lists social-network
 * entries. showDialog builds a new Dialog on Beeyab.currentActivity and stores it in the dialog
 * field. It wraps each UploadMediaModel in a SocialNetItem, hands those items to a linear
 * RecyclerView and then shows the dialog; a tap on the rl layout dismisses it.
 */
package ir.nordetor.biyab.Dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.ListItem.Contact.SocialNetItem
import ir.nordetor.biyab.Model.UploadMediaModel
import ir.nordetor.biyab.R

import java.util.ArrayList

class DialogSocialNet {
    var dialog: Dialog? = null
    fun showDialog(list: List<UploadMediaModel>) {
        dialog = Dialog(Beeyab.currentActivity, R.style.FadeInAnimateDialog)
        // requestFeature has to run before setContentView, because Android throws if a window
        // feature is requested after content is set.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.attributes.windowAnimations = R.style.FadeInDialogAnimation
        dialog!!.setContentView(R.layout.dialog_contact)
        dialog!!.setCancelable(true)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = dialog!!.window!!.attributes
        dialog!!.window!!.attributes = lp

        dialog!!.findViewById<RelativeLayout>(R.id.rl).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog!!.dismiss()
            }
        })
        // Items keep the order of list, and an empty list gives an empty item list.
        val items = ArrayList<SocialNetItem>()
        for (uploadMediaModel: UploadMediaModel in list) {
            items.add(SocialNetItem(uploadMediaModel))
        }
        RecyclerViewDataItemAdapter.initializeLinearRecyclerView(dialog!!.findViewById<RecyclerView>(R.id.recyclerView), items)
        dialog!!.show()
    }
}
