/*
 * Shows one saved phone number as a read-only list row with a remove button. The row registers
 * with the shared ContactObserver while its view is bound and unregisters in releaseView. Tapping
 * remove either drops the row at once through removePhone, or first asks the server through
 * EditPlace.deletePhonePlace and drops the row only when getResponse receives "ok".
 */
package ir.nordetor.biyab.ListItem.RegisterPlace

import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.ListItem.SyntheticDataItem
import ir.nordetor.biyab.Model.ContactPlaceModel
import ir.nordetor.biyab.Observer.ContactObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.EditPlace

class PhoneItem(var contactModel: ContactPlaceModel) :
    SyntheticDataItem<Any?>(R.layout.type_add_phone), ContactObserver.ContactObserverInterface, EditPlace.Edit {
    private var phoneObserver: ContactObserver? = null
    var position: Int? = null
    private var editPlace:EditPlace?=null
    /**
     * The ContactObserver instance is fetched once per row and then reused; the number is shown in
     * a disabled field so it cannot be edited in place.
     */
    override fun initializeView(view: View) {
        if (phoneObserver == null) phoneObserver = ContactObserver.getInstance()
        phoneObserver?.addObserver(this)
        val img = containerView.findViewById<AppCompatImageView>(R.id.imgAdd)
        val imgDelete = containerView.findViewById<AppCompatImageView>(R.id.imgAdd)
        imgDelete.background = img.context.resources.getDrawable(R.drawable.ic_remove_white)
        val editText = containerView.findViewById<AppCompatEditText>(R.id.edtPhone)
        editText.isEnabled = false
        containerView.findViewById<AppCompatEditText>(R.id.edtPhone).setText(contactModel.contact_value)
        onClick()
    }

    override fun releaseView() {
        super.releaseView()
        phoneObserver?.removeObserver(this)
    }


    private fun onClick() {
        containerView.findViewById<RelativeLayout>(R.id.rlAdd).setOnClickListener {
            // Entries with an empty check are removed locally; others are deleted on the server
            if (contactModel.check == "") {
                phoneObserver?.removePhone(this)
            } else {
                showDialogDelete()
            }
        }
    }

    private fun showDialogDelete() {
        deleteItemPhone()
    }

    /**
     * The EditPlace helper is created lazily and kept for the row. The row registers itself before
     * sending the request so that getResponse receives the result. The place is identified by
     * DataHolder.editPlaceModel.pelak and the number by contactModel.idName.
     */
    private fun deleteItemPhone() {
        if (editPlace==null)
            editPlace= EditPlace()
        editPlace!!.addObserver(this)
        editPlace!!.deletePhonePlace(DataHolder.editPlaceModel.pelak,contactModel.idName)
    }

    override fun onPhoneChanged(phone: PhoneItem) {

    }

    override fun onSocialDataChanged(social: SocialNetworkItem) {

    }

    override fun onUploadMedia(addMediaItem: MediaItem) {
    }

    /**
     * Any response other than "ok" is shown to the user as a short toast, and the row stays in the
     * list.
     */
    override fun getResponse(response: String) {
        if (response=="ok"){
            phoneObserver?.removePhone(this)
        }else Toast.makeText(Beeyab.context,response,Toast.LENGTH_SHORT).show()
    }
}
