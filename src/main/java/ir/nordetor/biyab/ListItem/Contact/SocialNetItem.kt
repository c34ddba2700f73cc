/*
 * Fills the item_social_network row with an UploadMediaModel's name and link as plain text; unlike
 * PhoneListItem, which uses the same layout, it attaches no tap action.
 */
package ir.nordetor.biyab.ListItem.Contact

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import ir.nordetor.biyab.ListItem.SyntheticDataItem
import ir.nordetor.biyab.Model.UploadMediaModel
import ir.nordetor.biyab.R

class SocialNetItem(
    var upload: UploadMediaModel
) : SyntheticDataItem<Any>(R.layout.item_social_network) {

    override fun initializeView(view: View?) {

        val txtName = containerView.findViewById<AppCompatTextView>(R.id.name)
        txtName.text = upload.name
        val link = containerView.findViewById<AppCompatTextView>(R.id.link)
        link.text = upload.link

    }
}
