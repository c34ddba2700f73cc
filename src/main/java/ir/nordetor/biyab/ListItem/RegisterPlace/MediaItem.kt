/*
 * Shows one picked or uploaded photo or video as a list row with rounded corners and decides what
 * a tap on it does. loadFile picks the source: the local file while the model's link is empty,
 * otherwise the link. A tap on a row whose checkIconDelete is "1" stores the model and the row in
 * DataHolder, subscribes to the "deleteFile" IntObserver channel, and opens VideoPlayerActivity
 * for mp4 or ShowImageFragment for anything else. A later 1 on that channel, or an "ok" response,
 * runs deleteImageObserver, which hands the row to ContactObserver.removeMedia.
 */
package ir.nordetor.biyab.ListItem.RegisterPlace

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import ir.nordetor.biyab.Activity.VideoPlayerActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Fragment.ShowImageFragment
import ir.nordetor.biyab.ListItem.SyntheticDataItem
import ir.nordetor.biyab.Model.UploadMediaModel
import ir.nordetor.biyab.Observer.ContactObserver
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.ChangerFragment
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.EditPlace

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class MediaItem(var uploadMediaModel: UploadMediaModel) :
    SyntheticDataItem<Any?>(R.layout.type_add_image_movie),
    ContactObserver.ContactObserverInterface, EditPlace.Edit, IntObserver.IntDataObserver {
    var postion: Int? = null

    /**
     * Hides the add-image panel so the row shows only the media, then loads the media and attaches
     * the click handlers.
     */
    override fun initializeView(view: View) {
        val img = containerView.findViewById<AppCompatImageView>(R.id.imgAddImage)
        val imgDelete = containerView.findViewById<AppCompatImageView>(R.id.imgAddImage)
        imgDelete.background = img.context.resources.getDrawable(R.drawable.ic_remove_white)
        val rlAddImage = containerView.findViewById<RelativeLayout>(R.id.rlAddImage)
        rlAddImage.visibility = View.GONE
        loadFile()
        onClick()
    }

    override fun releaseView() {
        super.releaseView()
    }

    /**
     * The corner radius is 10dp converted to pixels for the screen density, so 10dp becomes 30px
     * at density 3.0; the second argument of 0 is the margin.
     */
    fun loadFile() {
        // An empty link means the media has not been uploaded yet, so it is read from the local
        // file instead of from a URL.
        if (uploadMediaModel.link == "") {
            Glide.with(Beeyab.context)
                .load(Uri.fromFile(uploadMediaModel.file))
                .apply(
                    RequestOptions.bitmapTransform(RoundedCornersTransformation(
                        BiyabUtils.convertDpToPixel(
                            10f,
                            Beeyab.context
                        ).toInt(), 0))
                )
                .into(containerView.findViewById<AppCompatImageView>(R.id.img))
        } else {
            Glide.with(Beeyab.context)
                .load(uploadMediaModel.link)
                .apply(
                    RequestOptions.bitmapTransform(RoundedCornersTransformation(
                        BiyabUtils.convertDpToPixel(
                            10f,
                            Beeyab.context
                        ).toInt(), 0))
                )
                .into(containerView.findViewById<AppCompatImageView>(R.id.img))
        }
    }

    private fun onClick() {
        // Both the media area and the add panel run the same action, even though initializeView
        // hides the add panel.
        containerView.findViewById<RelativeLayout>(R.id.rlMedia).setOnClickListener {
          clickItem()
        }
        containerView.findViewById<RelativeLayout>(R.id.rlAddImage).setOnClickListener {
            clickItem()
        }
    }

    private fun clickItem() {
        if (uploadMediaModel.checkIconDelete == "1") {
            // The subscription and the DataHolder fields are set before the viewer opens, because
            // onDataChanged compares DataHolder.mediaItem with this row to decide whether a 1 on
            // the channel is meant for it.
            IntObserver.getInstance("deleteFile").addObserver(this)
            DataHolder.uploadMedia = uploadMediaModel
            DataHolder.mediaItem=this
            if (uploadMediaModel.formatFile=="mp4"){
                val intent = Intent(Beeyab.currentActivity, VideoPlayerActivity::class.java)
                // The check extra tells the player whether the media is local ("1", empty link) or
                // already uploaded ("0"); for a local file, url carries the empty link.
                intent.putExtra("url",uploadMediaModel.link)
                intent.putExtra("state","1")
                if (uploadMediaModel.link==""){
                    intent.putExtra("check","1")
                }else intent.putExtra("check","0")
                Beeyab.currentActivity.startActivity(intent)
                Beeyab.currentActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }else ChangerFragment.replaceFragmentsWithfadeAnimation(ShowImageFragment())
        }else if (uploadMediaModel.link==""){
            deleteImageObserver()
        }


    }

    override fun onUploadMedia(addMediaItem: MediaItem) {
    }



    override fun onSocialDataChanged(social: SocialNetworkItem) {
    }

    override fun onPhoneChanged(phone: PhoneItem) {


    }

    /**
     * Only the exact string "ok" removes the row; any other response is dropped silently.
     */
    override fun getResponse(response: String) {
        if (response=="ok")
        deleteImageObserver()
    }

    override fun onDataChanged(intData: Int) {
        // Only the value 1 on the "deleteFile" channel removes the row, and only the row whose
        // media is being viewed (every row tapped before stays registered on that channel).
        if (intData==1 && DataHolder.mediaItem === this)
        deleteImageObserver()
    }

    // The screen holding the list (Step5Fragment or EditPlaceFragment) removes the row in
    // onUploadMedia; the row stops listening for deletes.
    private fun deleteImageObserver() {
        // Unsubscribing first stops a later 1 on the channel from running this row's removal a
        // second time.
        IntObserver.getInstance("deleteFile").removeObserver(this)
        ContactObserver.getInstance().removeMedia(this)
    }


}
