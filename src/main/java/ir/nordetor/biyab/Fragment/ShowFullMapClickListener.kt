/*
 * Opens the full map screen by replacing the current fragment with a fade animation.
 */
package ir.nordetor.biyab.Fragment

import android.view.View
import ir.nordetor.biyab.Tools.ChangerFragment

object ShowFullMapClickListener: View.OnClickListener {
    override fun onClick(view: View?) {
        ChangerFragment.replaceFragmentsWithfadeAnimation(ShowFullMapFragment())
    }
}
