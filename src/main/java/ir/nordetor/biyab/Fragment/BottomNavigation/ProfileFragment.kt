/*
 * Shows the signed-in user's profile screen. The avatar, full name and phone number come from the
 * user model in shared preferences, and the Edit menu and list rows open sub-screens through
 * ChangerFragment. The fragment listens on two channels: the IntObserver under
 * Tags.EDIT_PROFILE_TAG, which delivers integer codes after an edit, and the shared RequestUser in
 * DataHolder, whose callbacks refresh the text or the avatar. Both are registered in
 * onViewCreated, but they are removed separately: the int observer in onDestroyView and the
 * RequestUser in onDestroy.
 */
package ir.nordetor.biyab.Fragment.BottomNavigation

import android.os.Bundle
import android.view.MenuInflater
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment

import ir.nordetor.biyab.Activity.BeeyabBaseActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Common.Tags
import ir.nordetor.biyab.Fragment.EditProfileFragment
import ir.nordetor.biyab.Fragment.Profile.MyCommentFragment
import ir.nordetor.biyab.Fragment.Profile.MyPlaceFragment
import ir.nordetor.biyab.Fragment.Profile.RegisteredPlaceFragment
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.ChangerFragment
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.RequestUser

import java.io.File

class ProfileFragment : ViewContainerFragment(), IntObserver.IntDataObserver, RequestUser.UpdateLocation,
    BeeyabBaseActivity.onBackPressedListener {
    private var contentView: View? = null
    /**
     * Replaced by the fragment's arguments in onViewCreated; onBackPressed reads its "stepper"
     * entry.
     */
    private var bundle = Bundle()
    override val viewRes: Int
        get() = R.layout.fragment_profile

    override fun onDestroy() {
        super.onDestroy()
        DataHolder.requestUser?.removeObserver(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        IntObserver.getInstance(Tags.EDIT_PROFILE_TAG).addObserver(this)
        // Creates the shared RequestUser only when none exists, so every fragment that registers
        // here observes the same instance.
        if (DataHolder.requestUser == null) DataHolder.requestUser = RequestUser()
        DataHolder.requestUser?.addObserver(this)
        initialize()
        setOnClick()
        // Throws if the fragment was created without arguments; initialize and setOnClick run
        // before this line but do not read the bundle.
        bundle = arguments!!
        Beeyab.currentActivity.onBackPressedListeners.add(this)
    }

    override fun onBackPressed(): Boolean {
        // Back is claimed only when this fragment's "stepper" argument equals the selected pager
        // page as text, e.g. "4" against 4. Returning false reports the press as not handled here.
        if (bundle.getString("stepper") == DataHolder.currentPagerSelect.toString()) {
            // Pops the fragment back stack if it has entries; otherwise it sends 4 to the
            // "pageDrawer" observers.
            if (Beeyab.fragmentManagerV4.backStackEntryCount > 0) {
                Beeyab.fragmentManagerV4.popBackStack()
            } else {
                IntObserver.getInstance("pageDrawer").informObservers(4)
            }
            return true
        }
        return false
    }

    private fun initialize() {
        setImageProfile()
        setInoUser()
    }

    private fun setImageProfile() {
        // An empty avatar URL shows imgNoProfile with the user drawable as placeholder and hides
        // imgProfile. Any other URL loads into imgProfile instead. Both branches throw if the
        // stored userModel or its avatar is null.
        if (BiyabSharedPreferencesHelper(context).userModel!!.avatar!!.url == "") {
            BiyabUtils.loadImageCircle(requireView().findViewById<AppCompatImageView>(R.id.imgNoProfile), BiyabSharedPreferencesHelper(
                context ).userModel!!.avatar!!.url, R.drawable.user)
            requireView().findViewById<View>(R.id.imgNoProfile)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<View>(R.id.imgProfile).visibility = View.GONE
        } else {
            BiyabUtils.loadImageCircle(requireView().findViewById<AppCompatImageView>(R.id.imgProfile), BiyabSharedPreferencesHelper(
                context ).userModel!!.avatar!!.url, R.drawable.circle_white_)
            requireView().findViewById<View>(R.id.imgNoProfile)
                .setVisibility(View.GONE)
            requireView().findViewById<View>(R.id.imgProfile)
                .setVisibility(View.VISIBLE)
        }
    }

    private fun setInoUser() {
        // The name is built as "name family". With no stored userModel, the toString call and the
        // string concatenation each yield "null", so the text reads "null null".
        requireView().findViewById<AppCompatTextView>(R.id.txtUserName).text =
            BiyabSharedPreferencesHelper(context).userModel?.name.toString() + " " + BiyabSharedPreferencesHelper(
                context ).userModel?.family
        requireView().findViewById<AppCompatTextView>(R.id.txtPhone).text =
            BiyabSharedPreferencesHelper(context ).phone
    }

    private fun setOnClick() {
        // Tapping the rlEdit row anchors the popup to imgMenu, not to the row that was tapped.
        requireView().findViewById<View>(R.id.rlEdit).setOnClickListener { showMenue(requireView().findViewById<View>(R.id.imgMenu)) }
        requireView().findViewById<View>(R.id.myPlace).setOnClickListener { ChangerFragment.replaceFragmentsWithfadeAnimation(
                    MyPlaceFragment() ) }
        requireView().findViewById<View>(R.id.registeredPlace)
            .setOnClickListener { ChangerFragment.replaceFragmentsWithfadeAnimation(
                RegisteredPlaceFragment()) }
        requireView().findViewById<View>(R.id.myCommnet).setOnClickListener { ChangerFragment.replaceFragmentsWithfadeAnimation(
                    MyCommentFragment() ) }
    }

    private fun showMenue(view: View) {
        val popupMenu = PopupMenu(view.context, view)
        val menuInflater: MenuInflater = popupMenu.getMenuInflater()
        menuInflater.inflate(R.menu.menu, popupMenu.getMenu())
        // Only menuEdit does anything: it opens EditProfileFragment with "checkTitle" set to "2".
        // The listener returns true for every item, so each click is marked as consumed.
        popupMenu.setOnMenuItemClickListener({ menuItem ->
            if (menuItem.getItemId() == R.id.menuEdit) {
                val bundle = Bundle()
                bundle.putString("checkTitle", "2")
                val editProfileFragment = EditProfileFragment()
                editProfileFragment.setArguments(bundle)
                ChangerFragment.replaceFragmentsWithfadeAnimation(editProfileFragment)
            }
            true
        })
        popupMenu.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the edit-profile int observer is removed here; the RequestUser registration lasts
        // until onDestroy.
        IntObserver.getInstance(Tags.EDIT_PROFILE_TAG).removeObserver(this)
    }

    /**
     * 1 means a profile edit succeeded. 2 means the name changed and possibly a newly picked local
     * image, which is drawn circle-cropped from its file path and shown in place of the placeholder.
     */
    override fun onDataChanged(intData: Int) {
        if (intData == 1) {
            Toast.makeText(context, context!!.resources.getString(R.string.operation_successfully_edit), Toast.LENGTH_SHORT).show()
            setInoUser()
        }
        if (intData == 2) {
            setInoUser()
            if (DataHolder.uriImage != null) {
                // The newly picked image is loaded from the local file path of
                // DataHolder.uriImage, not from the stored avatar URL. It is circle-cropped and
                // drawn with the application-level Beeyab.context.
                Glide.with(Beeyab.context).load(
                File(
                    DataHolder.uriImage!!.path) ).apply(
                RequestOptions.circleCropTransform()).into(
                    requireView().findViewById<AppCompatImageView>(
                        R.id.imgProfile))
                requireView().findViewById<View>(R.id.imgNoProfile).visibility = View.GONE
                requireView().findViewById<View>(R.id.imgProfile).visibility = View.VISIBLE
            }
        }
    }

    /**
     * A RequestUser string response only re-reads the name and phone from preferences.
     */
    override fun getResponse(response: ServiceHelper.GetStringResult) {
        setInoUser()
    }

    /**
     * An avatar update re-runs setImageProfile, which re-reads the avatar URL from preferences and
     * picks between the two image views again.
     */
    override fun getResponseUpdateImageProfile(response: ServiceHelper.RegisterUser) {
        setImageProfile()
    }
}
