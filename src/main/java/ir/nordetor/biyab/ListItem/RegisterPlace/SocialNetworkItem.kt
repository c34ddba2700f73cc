/*
 * Shows one saved social network link as a read-only list row with its network name and a remove
 * button. Like the phone row, it registers with the shared ContactObserver while bound and
 * unregisters in releaseView. A tap on a row with an empty check hands the row straight to
 * ContactObserver.addSocial. Otherwise the tap sends a delete for the place's pelak and the
 * contact's idName through EditPlace, and addSocial is called only after an "ok" response.
 */
package ir.nordetor.biyab.ListItem.RegisterPlace

import android.view.View
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.ListItem.SyntheticDataItem
import ir.nordetor.biyab.Model.ContactPlaceModel
import ir.nordetor.biyab.Observer.ContactObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.EditPlace

class SocialNetworkItem(var contactModel: ContactPlaceModel) :
    SyntheticDataItem<Any?>(R.layout.type_add_social_network), ContactObserver.ContactObserverInterface,
    EditPlace.Edit {
    private var socialObserver: ContactObserver? = null

    private var editPlace: EditPlace? = null


    override fun initializeView(view: View) {
        if (socialObserver == null) socialObserver = ContactObserver.getInstance()
        socialObserver?.addObserver(this)
        val img = containerView.findViewById<AppCompatImageView>(R.id.imgAddSocial)
        val imgDelete = containerView.findViewById<AppCompatImageView>(R.id.imgAddSocial)
        imgDelete.background = img.context.resources.getDrawable(R.drawable.ic_remove_white)
        val editText = containerView.findViewById<AppCompatEditText>(R.id.edtAddressLink)
        editText.isEnabled = false
        containerView.findViewById<AppCompatEditText>(R.id.edtAddressLink)
            .setText(contactModel.contact_value)
        // The network picker is hidden and the saved network name is shown as plain text, so the
        // row cannot change which network it belongs to.
        val spinnerSocialNetwork =
            containerView.findViewById<Spinner>(R.id.spinnerSocialNetwork)
        spinnerSocialNetwork.visibility = View.GONE
        val txtName = containerView.findViewById<AppCompatTextView>(R.id.txtName)
        txtName.text = contactModel.name
        onClick()
    }

    override fun releaseView() {
        super.releaseView()
        socialObserver?.removeObserver(this)
    }


    private fun onClick() {

        // As in the phone row, an empty check skips the server and passes the row straight to
        // addSocial.
        containerView.findViewById<RelativeLayout>(R.id.rlAddSocial).setOnClickListener {
            if (contactModel.check == "") {
                socialObserver?.addSocial(this)
            } else {
                showDialogDelete()
            }
        }
    }

    private fun showDialogDelete() {
        deleteItemSocial()
    }

    /**
     * Uses the same deletePhonePlace request as the phone row, keyed by the place's pelak and the
     * contact's idName. The lazily created EditPlace is registered as an observer on every tap,
     * before the request is sent.
     */
    private fun deleteItemSocial() {
        if (editPlace == null) editPlace = EditPlace()
        editPlace!!.addObserver(this)
        editPlace!!.deletePhonePlace(DataHolder.editPlaceModel.pelak, contactModel.idName)
    }

    override fun onPhoneChanged(phone: PhoneItem) {
    }

    override fun onSocialDataChanged(social: SocialNetworkItem) {
    }

    override fun onUploadMedia(addMediaItem: MediaItem) {
    }

    /**
     * A response other than "ok" is shown as a short toast, and the row is kept.
     */
    override fun getResponse(response: String) {
        if (response == "ok") {
            socialObserver?.addSocial(this)
        } else Toast.makeText(Beeyab.context, response, Toast.LENGTH_SHORT).show()
    }
}
