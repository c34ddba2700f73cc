/*
 * Shows the second splash page on the shared fragment_splash_page layout, using the splash-2
 * title, details and image along with the ok_splash button label. The fragment observes the
 * "stepSplash" IntObserver from onCreateView until onDestroy. Its button does the same as page
 * 1's: it writes "-3" as the login flag, starts LoginActivity, finishes the current activity and
 * plays a slide-left transition.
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

class Page2Fragment : BaseFragmentV4(), IntObserver.IntDataObserver {
    override fun onDataChanged(intData: Int) {
    }

    /**
     * Keeps the inflated root, which onCreateView returns, while initialize looks up the widgets
     * through view.
     */
    private var contentView: View? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The false argument leaves attaching to the fragment manager, which places the returned
        // view into container.
        contentView =
            inflater.inflate(R.layout.fragment_splash_page, container, false)
        // Registered here and removed in onDestroy under the same "stepSplash" key, so the two
        // calls must stay in matching lifecycle callbacks.
        IntObserver.getInstance("stepSplash").addObserver(this@Page2Fragment)

        return contentView
    }

    override fun onDestroy() {
        super.onDestroy()
        IntObserver.getInstance("stepSplash").removeObserver(this@Page2Fragment)
    }

    override fun onPageShow() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called only after the view exists, so the view!! lookups succeed, and context!! requires
        // the fragment to be attached at this point.
        initialize()
    }

    private fun initialize() {
        view!!.findViewById<Button>(R.id.btnOk).text = context!!.resources.getString(R.string.ok_splash)
        view!!.findViewById<AppCompatTextView>(R.id.txtTitle).text =
            context!!.resources.getString(R.string.title_splash2)
        view!!.findViewById<AppCompatTextView>(R.id.txtDetails).text =
            context!!.resources.getString(R.string.details_splash2)
        view!!.findViewById<AppCompatImageView>(R.id.img).setBackgroundResource(R.drawable.splash_2)
        // The click skips the remaining splash pages: it persists "-3" as the login flag before
        // leaving, then hands off to LoginActivity via Beeyab.currentActivity.
        view!!.findViewById<Button>(R.id.btnOk).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val i = Intent(Beeyab.currentActivity, LoginActivity::class.java)
                BiyabSharedPreferencesHelper(context).setIsLoggin("-3")
                Beeyab.currentActivity.startActivity(i)
                // Finishing the hosting activity removes the splash flow from the back stack.
                Beeyab.currentActivity.finish()
                // Has effect only when called directly after startActivity or finish, which is why
                // it comes last.
                Beeyab.currentActivity.overridePendingTransition(
                    R.anim.slide_in_left,
                    R.anim.slide_out_left
                )
            }
        })
    }
}
