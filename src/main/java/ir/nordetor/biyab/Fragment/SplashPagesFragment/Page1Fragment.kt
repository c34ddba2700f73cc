/*
 * Shows the first page of the splash flow. onCreateView inflates the fragment_splash_page layout
 * and subscribes to the "stepSplash" IntObserver; onViewCreated then fills the title, details,
 * image and button from the splash-1 resources. onDestroy ends the subscription. Tapping the
 * button marks the login flag as "-3" and replaces the current activity with LoginActivity.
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

class Page1Fragment : BaseFragmentV4(),IntObserver.IntDataObserver {
    override fun onDataChanged(intData: Int) {
    }

    /**
     * Holds the inflated root that is returned to the framework, while initialize reads the
     * widgets through the fragment's view property instead.
     */
    private var contentView: View? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes false so the view is not attached to container here, because the fragment manager
        // adds the returned view itself.
        contentView =
            inflater.inflate(R.layout.fragment_splash_page, container, false)
        // Paired with the removeObserver call in onDestroy, which uses the same "stepSplash" key.
        IntObserver.getInstance("stepSplash").addObserver(this@Page1Fragment)
        return contentView
    }

    override fun onDestroy() {
        super.onDestroy()
        IntObserver.getInstance("stepSplash").removeObserver(this@Page1Fragment)
    }

    override fun onPageShow() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView has returned the layout, so view!! in initialize is non-null,
        // and context!! relies on the fragment still being attached.
        initialize()
    }

    private fun initialize() {
        view!!.findViewById<Button>(R.id.btnOk).text = context!!.resources.getString(R.string.ok_splash)
        view!!.findViewById<AppCompatTextView>(R.id.txtTitle).text =
            context!!.resources.getString(R.string.title_splash1)
        view!!.findViewById<AppCompatTextView>(R.id.txtDetails).text =
            context!!.resources.getString(R.string.details_splash1)
        view!!.findViewById<AppCompatImageView>(R.id.img).setBackgroundResource(R.drawable.splash_1)
        // Stores the "-3" login flag, opens LoginActivity from Beeyab.currentActivity, then
        // finishes that activity so Back does not lead into the splash pages again.
        view!!.findViewById<Button>(R.id.btnOk).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val i = Intent(Beeyab.currentActivity, LoginActivity::class.java)
                BiyabSharedPreferencesHelper(context).setIsLoggin("-3")
                Beeyab.currentActivity.startActivity(i)
                Beeyab.currentActivity.finish()
                // Must come right after startActivity and finish so the slide-left animation is
                // used in place of the default transition.
                Beeyab.currentActivity.overridePendingTransition(
                    R.anim.slide_in_left,
                    R.anim.slide_out_left
                )
            }
        })
    }

}
