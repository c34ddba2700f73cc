/*
 * Shows three onboarding pages in a ViewPager with a linked page indicator. Other code changes the
 * page by posting an index to the "stepSplash" IntObserver channel. This activity listens to that
 * channel from onCreate until onDestroy.
 */
package ir.nordetor.biyab.Activity

import android.os.Bundle

import ir.nordetor.biyab.Adapter.ViewPagerAdapter
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Fragment.SplashPagesFragment.Page1Fragment
import ir.nordetor.biyab.Fragment.SplashPagesFragment.Page2Fragment
import ir.nordetor.biyab.Fragment.SplashPagesFragment.Page3Fragment
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R

import kotlinx.android.synthetic.main.activity_splash_pages.*

class SplashPagesActivity : BeeyabBaseActivity() , IntObserver.IntDataObserver {
    // The posted value is used directly as the page index, so 0 to 2 select the three pages.
    override fun onDataChanged(intData: Int) {
        viewPager.setCurrentItem(intData)
    }

    private lateinit var adapter : ViewPagerAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_pages)

        IntObserver.getInstance("stepSplash").addObserver(this)

        initilize()
    }

    override fun onDestroy() {
        super.onDestroy()
        IntObserver.getInstance("stepSplash").removeObserver(this)
    }

    private fun initilize(){
        // Publishes this activity's fragment manager globally through Beeyab for other code to
        // use.
        Beeyab.fragmentManagerV4 = supportFragmentManager
        adapter = ViewPagerAdapter(supportFragmentManager)

        setupViewPager()
    }

    private fun setupViewPager(){
        adapter.addFragment(Page1Fragment(), "")
        adapter.addFragment(Page2Fragment(), "")
        adapter.addFragment(Page3Fragment(), "")
        viewPager.setAdapter(adapter)
        viewPager.setCurrentItem(0)
        // A limit of 3 covers every page, so none are torn down while swiping.
        viewPager.setOffscreenPageLimit(3)
        // Bound after the adapter is set so the indicator sees the full page count.
        indicator.setViewPager(viewPager)

    }

}
