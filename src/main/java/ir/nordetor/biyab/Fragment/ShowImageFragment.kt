/*
 * Shows the media in DataHolder.uploadMedia full-screen and lets the user close it or delete it.
 * While its view exists it is registered on three named observer channels and in the activity's
 * back-press listener list, and onDestroyView removes it from all of them. An empty link means the
 * media exists only as a local file. That media loads from the file, and deleting it is only
 * announced to listeners. Otherwise the image loads from the link, and deletion goes through
 * EditPlace, whose reply comes back in getResponse. DataHolder.checkOpenImageShowFragment is true
 * while the image is shown and is set false on back or delete.
 */
package ir.nordetor.biyab.Fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide

import ir.nordetor.biyab.Activity.BeeyabBaseActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.ListItem.RegisterPlace.MediaItem
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.Observer.MediaObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.EditPlace

class ShowImageFragment : Fragment(), EditPlace.Edit, IntObserver.IntDataObserver,
    MediaObserver.MediaDataObserver, BeeyabBaseActivity.onBackPressedListener {

    private var contentView: View? = null
    /**
     * Created once, on the first onViewCreated, and kept across view recreation; this fragment
     * observes it so server replies to a delete arrive in getResponse.
     */
    private var editPlace: EditPlace? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_show_image, container, false)
        IntObserver.getInstance("deleteFile").addObserver(this)
        MediaObserver.getInstance("deleteImage").addObserver(this)
        IntObserver.getInstance("DELETE_ONE_FILE").addObserver(this)
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        IntObserver.getInstance("deleteFile").removeObserver(this)
        MediaObserver.getInstance("deleteImage").removeObserver(this)
        IntObserver.getInstance("DELETE_ONE_FILE").removeObserver(this)
        // Undoes the add in onViewCreated, so the activity stops sending back presses to a
        // fragment whose view is gone.
        Beeyab.currentActivity.onBackPressedListeners.remove(this)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DataHolder.checkOpenImageShowFragment = true
        onClick()
        Beeyab.currentActivity.onBackPressedListeners.add(this)

        if (editPlace == null)
            editPlace = EditPlace()

        editPlace!!.addObserver(this)
        if (DataHolder.uploadMedia.link == "") {
            Glide
                .with(Beeyab.context)
                .load(Uri.fromFile(DataHolder.uploadMedia.file))
                .into(requireView().findViewById<AppCompatImageView>(R.id.img))
        } else {
            Glide
                .with(Beeyab.context)
                .load(DataHolder.uploadMedia.link)
                .into(requireView().findViewById<AppCompatImageView>(R.id.img));
        }

    }

    /**
     * Pops this fragment off the back stack and returns true, telling the activity the back press
     * was handled here.
     */
    override fun onBackPressed(): Boolean {
        Beeyab.fragmentManagerV4.popBackStack()
        DataHolder.checkOpenImageShowFragment = false
        return true
    }

    private fun onClick() {
        requireView().findViewById<RelativeLayout>(R.id.rlBack11).setOnClickListener {
            DataHolder.checkOpenImageShowFragment = false
            Beeyab.fragmentManagerV4.popBackStack()

        }

        requireView().findViewById<RelativeLayout>(R.id.rlDelete).setOnClickListener {
            DataHolder.checkOpenImageShowFragment = false
            // Local-only media is removed without a network call: 1 goes out on "deleteFile" and
            // the current DataHolder.mediaItem on "deleteImage" so listeners drop it, then the
            // fragment closes.
            if (DataHolder.uploadMedia.link == "") {
                IntObserver.getInstance("deleteFile").informObservers(1)
                MediaObserver.getInstance("deleteImage").informObservers(DataHolder.mediaItem)
                Beeyab.fragmentManagerV4.popBackStack()
            } else {
                // Uploaded media is deleted on the server by place pelak and media id; the
                // fragment stays open until getResponse sees the reply.
                editPlace!!.deleteImagePlace(
                    DataHolder.editPlaceModel.pelak,
                    DataHolder.uploadMedia.id
                )
            }

        }
    }

    override fun getResponse(response: String) {
        // Only an exact "ok" reply announces the deletion and closes the fragment; any other text
        // leaves the image on screen.
        if (response == "ok") {
            IntObserver.getInstance("deleteFile").informObservers(1)
            Beeyab.fragmentManagerV4.popBackStack()
        }

    }

    /**
     * Required by the observer interfaces; events on the registered channels are ignored here.
     */
    override fun onDataChanged(intData: Int) {
    }

    override fun setMediaItem(mediaItem: MediaItem) {
    }
}
