/*
 * Shows the third splash page. It reuses fragment_splash_page with the splash-3 title, details and
 * image, and its button carries the finish_splash label in place of ok_splash. Between
 * onCreateView and onDestroy the fragment stays registered on the "stepSplash" IntObserver.
 * Pressing the button stores "-3" as the login flag, moves from the current activity to
 * LoginActivity, finishes the old activity and slides left.
 */
package ir.nordetor.biyab.Fragment.SplashPagesFragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import ir.nordetor.biyab.Activity.LoginActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Fragment.BaseFragmentV4
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R

class Page3Fragment : BaseFragmentV4(),IntObserver.IntDataObserver {
    override fun onDataChanged(intData: Int) {
    }

    /**
     * Holds the root view produced by onCreateView, which is what the framework receives.
     */
    private var contentView: View? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false, since the fragment manager inserts the returned view
        // into container.
        contentView =
            inflater.inflate(R.layout.fragment_splash_page, container, false)
        // Matched by removeObserver in onDestroy with the same "stepSplash" key; moving either
        // call would unbalance the pair.
        IntObserver.getInstance("stepSplash").addObserver(this@Page3Fragment)

        return contentView
    }

    override fun onDestroy() {
        super.onDestroy()
        IntObserver.getInstance("stepSplash").removeObserver(this@Page3Fragment)
    }

    override fun onPageShow() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initialize depends on onCreateView having produced the view, which is why it runs here
        // and not earlier; context!! assumes the fragment is attached.
        initialize()
    }

    private fun initialize() {
        // finish_splash replaces the ok_splash label used on the other pages; all other widget
        // setup follows the same pattern.
        view!!.findViewById<Button>(R.id.btnOk).text = context!!.resources.getString(R.string.finish_splash)
        view!!.findViewById<AppCompatTextView>(R.id.txtTitle).text =
            context!!.resources.getString(R.string.title_splash3)
        view!!.findViewById<AppCompatTextView>(R.id.txtDetails).text =
            context!!.resources.getString(R.string.details_splash3)
        view!!.findViewById<AppCompatImageView>(R.id.img).setBackgroundResource(R.drawable.splash_3)
        view!!.findViewById<Button>(R.id.btnOk).setOnClickListener(object : View.OnClickListener {
            // Writes "-3" to the login flag, launches LoginActivity from Beeyab.currentActivity
            // and finishes that activity, so the splash flow cannot be returned to with Back.
            override fun onClick(view: View?) {
                val i = Intent(Beeyab.currentActivity, LoginActivity::class.java)
                BiyabSharedPreferencesHelper(context).setIsLoggin("-3")
                Beeyab.currentActivity.startActivity(i)
                Beeyab.currentActivity.finish()
                // Placed after startActivity and finish because the pending transition applies
                // only to the switch that was just requested.
                Beeyab.currentActivity.overridePendingTransition(
                    R.anim.slide_in_left,
                    R.anim.slide_out_left
                )
            }
        })
    }
}
