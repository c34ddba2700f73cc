/*
 * Shows one ContactPlaceModel in the item_social_network layout, with its name and phone number,
 * and makes the whole row call that number through BiyabUtils.callPhone when tapped.
 */
package ir.nordetor.biyab.ListItem.Contact

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import ir.nordetor.biyab.ListItem.SyntheticDataItem
import ir.nordetor.biyab.Model.ContactPlaceModel
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.BiyabUtils

class PhoneListItem(var contact: ContactPlaceModel) : SyntheticDataItem<Any>(R.layout.item_social_network) {

    override fun initializeView(view: View?) {
        val txtName = containerView.findViewById<AppCompatTextView>(R.id.name)
        txtName.text = contact.name
        val link = containerView.findViewById<AppCompatTextView>(R.id.link)
        link.text = contact.phone
        // The listener goes on the view passed in rather than on containerView, so view must be
        // non-null here.
        view!!.setOnClickListener {
            callPhone()
        }
    }


    private fun callPhone() {
        BiyabUtils.callPhone(contact.phone)
    }
}
