/*
 * Binds one row of a similar-places list: it shows the place name, fills an image slider from the
 * place's picture URLs, and wires a confirm button and a routing button. `initializeView` runs the
 * parent setup first, because every lookup here goes through `containerView`. It then sets the
 * title, calls `addSliderImage` and finally `setOnClick`. `addSliderImage` fills `listImage`,
 * attaches the adapter and the indicator, and then calls `autoStartViewPager` to register a page
 * listener that writes `currentPage`.
 */
package ir.nordetor.biyab.ListItem.Place

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager

import ir.nordetor.biyab.Adapter.ImageSliderAdapter
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Dialog.SimilarySuccessfullPlaceDialog
import ir.nordetor.biyab.Model.ImageSliderModel
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.R

import me.relex.circleindicator.CircleIndicator

class SimilaryPlaceItem(placeModel1: PlaceModel) : PlaceItem(placeModel1,R.layout.item_similary_place) {
    /**
     * One `ImageSliderModel` per picture URL, in the order of `url_pictures`; this list backs the
     * slider adapter.
     */
    private var listImage: MutableList<ImageSliderModel> = mutableListOf()
    /**
     * Index of the slider page last selected, written by the listener in `autoStartViewPager`.
     */
    private var currentPage: Int = 0
    /**
     * Holds the slider image count once `addSliderImage` has run.
     */
    private var NUM_PAGES: Int = 0

    override fun initializeView(view: View?) {
        super.initializeView(view)
        // Names longer than 35 characters are cut to 33 plus " ...", so a 40-character name shows
        // its first 33 characters. A name of exactly 35 stays whole. `name` must be non-null or
        // `!!` throws.
        if(placeModel.name!!.toCharArray().size > 35) {
            // keep the first 33 characters of long names
            var value: String = ""
            // Walks every character but keeps only indices below 33, so the later iterations add
            // nothing.
            for (i in 0 until placeModel.name!!.toCharArray().size) {
                if (i < 33) {
                    value += placeModel.name!!.toCharArray()[i].toString()
                }
            }
            containerView.findViewById<AppCompatTextView>(R.id.txtTitle1).run {
                text = value + " ..."
            }
        }else{
            containerView.findViewById<AppCompatTextView>(R.id.txtTitle1).run {
                text = placeModel.name
            }
        }
        addSliderImage()
        setOnClick()
    }

    private fun addSliderImage() {
        // A null `url_pictures` leaves `listImage` empty, so the adapter gets zero pages.
        if (placeModel.url_pictures != null) {
            for (i in 0 until placeModel.url_pictures!!.size) {
                val imageSliderModel = ImageSliderModel()
                imageSliderModel.run {
                    url = placeModel.url_pictures!![i]
                }
                listImage.add(imageSliderModel)
            }
        }
        //set items in sliderViewPage
        NUM_PAGES = listImage.size
        containerView.findViewById<ViewPager>(R.id.viewPager).run {
            this.adapter = ImageSliderAdapter(Beeyab.context, listImage)
        }
        // The adapter is set first so the indicator is bound to a pager that already has its
        // pages.
        containerView.findViewById<CircleIndicator>(R.id.indicator).setViewPager(containerView.findViewById<ViewPager>(R.id.viewPager))
        autoStartViewPager()
    }

    private fun autoStartViewPager() {
        // Only page selection is handled, and it just records the position; scroll callbacks are
        // empty.
        containerView.findViewById<CircleIndicator>(R.id.indicator).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                currentPage = position
            }

            override fun onPageScrolled(pos: Int, arg1: Float, arg2: Int) {}
            override fun onPageScrollStateChanged(pos: Int) {}
        })
    }

    fun setOnClick() {
        containerView.findViewById<RelativeLayout>(R.id.rlOk).setOnClickListener {
            // A non-empty picture list passes its first URL to the dialog; an empty or null list
            // passes "". `levels_2` must be non-null in every branch.
            if (placeModel.url_pictures != null) {
                if (placeModel.url_pictures!!.size > 0) {
                    val similarySuccessfullPlaceDialog = SimilarySuccessfullPlaceDialog()
                    similarySuccessfullPlaceDialog.showDialog(placeModel.url_pictures!![0], placeModel.levels_2!!,placeModel.name)
                } else {
                    val similarySuccessfullPlaceDialog = SimilarySuccessfullPlaceDialog()
                    similarySuccessfullPlaceDialog.showDialog("", placeModel.levels_2!!,placeModel.name)
                }
            } else {
                val similarySuccessfullPlaceDialog = SimilarySuccessfullPlaceDialog()
                similarySuccessfullPlaceDialog.showDialog("", placeModel.levels_2!!,placeModel.name)
            }
        }
        containerView.findViewById<RelativeLayout>(R.id.rlRouting).setOnClickListener {
            // Expects `geo_point` as "lat, lng": spaces are stripped and the text is split on
            // commas. For example "35.7, 51.4" gives "geo:35.7,51.4?q=35.7,51.4". With no comma,
            // indexing throws before the try.
            val geo_points = placeModel.geo_point!!.replace(" ","").split(",")
            val strUri =
                "geo:" + geo_points[0] + "," + geo_points[1] + "?q=" + geo_points[0] + "," + geo_points[1]
            lateinit var intent: Intent
            // Any throwable from building or starting the intent, such as no app accepting geo
            // URIs, is caught and shown as a short toast.
            try{
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(strUri))
                Beeyab.currentActivity.startActivity(intent)
            }catch (e:Throwable){
                Toast.makeText(Beeyab.currentActivity, "\u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u06cc \u0628\u0631\u0627\u06cc \u0645\u0633\u06cc\u0631 \u06cc\u0627\u0628\u06cc \u06cc\u0627\u0641\u062a \u0646\u0634\u062f", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
