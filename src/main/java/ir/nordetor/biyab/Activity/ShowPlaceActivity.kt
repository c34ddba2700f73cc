/*
 * Shows one place, looked up by the "pelak" intent extra, with a slider that turns its own pages,
 * a map marker, category and title text, a star rating, contact lists and a paged comment list.
 * onCreate registers the activity on the shared IntObserver channels and on DataHolder.editPlace,
 * asks for the map and starts two web requests. PlaceRequest answers through getInfoPlace, which
 * stores placeModel and drives setData and addListContact. CommentRequest answers through
 * getCommentList one page at a time. Vote updates, media deletions and finished edits come back
 * through onDataChanged and getResponse, and getResponse reloads the whole place.
 */
package ir.nordetor.biyab.Activity

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.DataItem.DataItemBase

import ir.nordetor.biyab.Adapter.ImageSliderAdapter
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Dialog.DialogSocialNet
import ir.nordetor.biyab.Dialog.PhoneListDialog
import ir.nordetor.biyab.Dialog.SendRateDialog
import ir.nordetor.biyab.Fragment.EditPlaceFragment
import ir.nordetor.biyab.Fragment.SendReportPlaceFragment
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Helper.LazyLoaderHelper
import ir.nordetor.biyab.ListItem.Commnet.CommentItem
import ir.nordetor.biyab.Model.CommentModel
import ir.nordetor.biyab.Model.ContactPlaceModel
import ir.nordetor.biyab.Model.ImageSliderModel
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.Model.UploadMediaModel
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.ChangerFragment
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.CommentRequest
import ir.nordetor.biyab.UiWebServiceHelper.EditPlace
import ir.nordetor.biyab.UiWebServiceHelper.PlaceRequest

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_show_place.*

class ShowPlaceActivity : BeeyabBaseActivity(),
    OnMapReadyCallback,
    CommentRequest.CommentList,
    PlaceRequest.GetPlace,
    IntObserver.IntDataObserver,
    EditPlace.Edit {

    // Created when the first comment page arrives and only notified after that, so it stays bound
    // to commentList.
    private var adapter: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    // Created lazily in getCommnetList and used for two kinds of call: loading a page (first
    // argument "0") and sending a comment (first argument "1").
    private var commentRequest: CommentRequest? = null
    private var placeRequest: PlaceRequest? = null
    // Number of slides, set in setViewPager; the slider Runnable wraps currentPage back to 0 when
    // the two are equal.
    private var NUM_PAGES: Int = 0
    // Index the timer shows next; onPageSelected moves it to any page the user swipes to.
    private var currentPage: Int = 0
    // autoStartViewPager cancels and replaces this timer on each call, so one schedule runs at a
    // time; onDestroy cancels it.
    private var swipeTimer: Timer? = null
    // Null until onMapReady runs, and each use checks for null; if the place arrives first,
    // setData skips the map work.
    private var mMap: GoogleMap? = null
    // Null until the getInfoPlace callback; the edit, vote and share paths read it afterwards.
    private var placeModel: PlaceModel? = null
    // Slider content: setData rebuilds it and onDataChanged(-100) removes entries from it.
    private var listImage: MutableList<ImageSliderModel> = ArrayList()
    // The adapter was built on this exact list, so it must be changed in place and never
    // reassigned.
    private var commentList: MutableList<CommentItem> = ArrayList()
    private val lazyLoaderHelperComment = LazyLoaderHelper()
    // Index of the last requested comment page; getCommentList clears the list when it is 1.
    private var commentPage = 0
    // Filled from placeModel.contacts by addListContact; when it is empty, the contact button
    // shows a toast instead of a dialog.
    private var listSocialNet: MutableList<UploadMediaModel> = ArrayList()
    private var listPhone: MutableList<ContactPlaceModel> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_place)

        // The "updateRate" channel delivers a newly sent vote to onDataChanged.
        IntObserver.getInstance("updateRate").addObserver(this)
        // One EditPlace is kept in DataHolder and reused; its getResponse callback makes this
        // activity reload the place.
        if (DataHolder.editPlace == null)
            DataHolder.editPlace = EditPlace()

        DataHolder.editPlace!!.addObserver(this)

        // The "DELETE_ONE_FILE" channel delivers -100 to onDataChanged, which removes the deleted
        // media from the slider.
        IntObserver.getInstance("DELETE_ONE_FILE").addObserver(this)
        // Must exist before setViewPager runs, because autoStartViewPager only schedules when
        // swipeTimer is non-null.
        swipeTimer = Timer()

        // The map is requested first so it has a chance to be ready when the place data arrives;
        // click handlers are wired before any data loads.
        initializeMap()
        initilize()
        onClick()
        getInfoPlace()
        getCommnetList()

    }

    // With an empty fragment back stack this closes the activity with a slide animation; otherwise
    // it pops one fragment and first sends 6 on "setPoint" when exactly two entries are stacked.
    override fun onBackPressed() {
        if (Beeyab.fragmentManagerV4.backStackEntryCount == 0) {
            super.onBackPressed()
            this.finish()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        } else {
            if (Beeyab.fragmentManagerV4.backStackEntryCount == 2)
                IntObserver.getInstance("setPoint").informObservers(6)

            Beeyab.fragmentManagerV4.popBackStack()
        }
    }

    // Hides the keyboard, scrolls the page to the top and sets up the comment list.
    private fun initilize() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        nestedScroolView.fullScroll(View.FOCUS_UP)
        makeNestedScroolSmooth()
    }

    // getMapAsync answers later through onMapReady; the cast needs a SupportMapFragment with id
    // map in the layout, or it throws.
    private fun initializeMap() {
        if (mMap == null) {
            ((supportFragmentManager.findFragmentById(R.id.map)) as SupportMapFragment).getMapAsync(this)
        }
    }

    // Turns off the my-location button, compass and map toolbar on the static place map.
    override fun onMapReady(map: GoogleMap?) {
        mMap = map
        if (mMap != null) {
            mMap!!.uiSettings.isMyLocationButtonEnabled = false
        }

        if (mMap != null)
            mMap!!.uiSettings.isCompassEnabled = false

        if (mMap != null)
            mMap!!.uiSettings.isMapToolbarEnabled = false

    }

    // The comment list sits inside a nested scroll view, so it measures its full height and leaves
    // scrolling to the outer view.
    private fun makeNestedScroolSmooth() {
        var layout = LinearLayoutManager(this)
        layout.isAutoMeasureEnabled = true
        recyclerViewComment.layoutManager = layout
        recyclerViewComment.isNestedScrollingEnabled = false
    }

    // Wires every button on the screen; the routing and share paths guard against a place that has
    // not loaded yet.
    private fun onClick() {
        rlRouting.setOnClickListener {

            // geo_point is read as "lat,lng" with spaces removed, e.g. "35.7, 51.4" gives "35.7"
            // and "51.4"; only the first address is used. Before the place loads, or without a
            // comma, the tap does nothing.
            if (placeModel?.addresses?.getOrNull(0)?.geo_point?.contains(",") != true) return@setOnClickListener
            var lat = placeModel!!.addresses!![0].geo_point.replace(" ", "").split(",")[0]
            var lng = placeModel!!.addresses!![0].geo_point.replace(" ", "").split(",")[1]

            // For "35.7,51.4" this builds "geo:35.7,51.4?q=35.7,51.4", which map apps open as a
            // pin at that point.
            val urlLatlng = "geo:$lat,$lng"
            val uri = "$urlLatlng?q=$lat,$lng"
            // startActivity throws when no app handles the geo URI; the catch turns that into a
            // short toast.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                startActivity(intent)
            } catch (e: Throwable) {
                Toast.makeText(this, "برنامه ای برای مسیر یابی یافت نشد", Toast.LENGTH_SHORT).show()
            }
        }


        rlBack.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }

        // Hands the current placeModel, which may still be null before loading, to
        // EditPlaceFragment through DataHolder.
        rlEdit.setOnClickListener {
            DataHolder.editPlaceModel = placeModel
            ChangerFragment.replaceFragmentsWithfadeAnimation(EditPlaceFragment())
        }

        rlReport.setOnClickListener {
            // The report fragment receives the place's "pelak" through its arguments.
            var bundle = Bundle()
            bundle.putString("pelak", intent.getStringExtra("pelak"))
            var fragment = SendReportPlaceFragment()
            fragment.arguments = bundle
            ChangerFragment.replaceFragmentsWithfadeAnimation(fragment)
        }

        llVote.setOnClickListener {
            val sendRateDialog = SendRateDialog()
            val pelak = intent.getStringExtra("pelak")
            sendRateDialog.showDialog(pelak)
        }

        // The page argument is empty when sending; the sendComment callback then clears the input
        // and reloads the comments.
        rlSend.setOnClickListener {
            commentRequest!!.requestComment(
                "1", intent.getStringExtra("pelak"),
                "", edtMessage.text.toString()
            )
        }

        rlContact.setOnClickListener {
            if (listSocialNet.size == 0) {
                Toast.makeText(
                    Beeyab.context,
                    Beeyab.context!!.resources.getString(R.string.err_not_exist_social_net),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            DialogSocialNet().showDialog(listSocialNet)
        }

        rlCall.setOnClickListener {
            if (listPhone.size == 0) {
                Toast.makeText(
                    Beeyab.context,
                    Beeyab.context!!.resources.getString(R.string.err_not_exist_phone),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            PhoneListDialog().showDialog(listPhone)
        }

        rlShare.setOnClickListener {
            sharePlace()
        }
    }

    // Reuses one PlaceRequest and registers this activity on each call, including reloads that
    // getResponse triggers after an edit.
    private fun getInfoPlace() {
        if (placeRequest == null)
            placeRequest = PlaceRequest()
        placeRequest?.addObserver(this)
        placeRequest?.sendRequestGetInfoPlace(intent.getStringExtra("pelak"))
    }

    // Server data is stored with pelak and name overwritten from the intent extras; both extras
    // must be present or the "!!" throws. The method then fills the views and contact lists, and
    // loads the user's avatar when its URL is non-empty.
    override fun getInfoPlace(placeModel: PlaceModel) {
        this.placeModel = placeModel
        this.placeModel!!.pelak = intent?.getStringExtra("pelak")!!
        this.placeModel!!.name = intent.getExtras()?.getString("name")!!
        DataHolder.editPlaceModel = placeModel
        setData()
        addListContact()
        if (BiyabSharedPreferencesHelper(Beeyab.context).userModel!!.avatar!!.url != "") {
            if (imgUser != null)
                BiyabUtils.loadImageCircle(
                    imgUser,
                    BiyabSharedPreferencesHelper(Beeyab.context).userModel!!.avatar!!.url,
                    R.drawable.user
                )
        }


    }

    // The lazy loader calls back with each page index it wants, and each index becomes a "0"
    // request. sendComment calls this method again to reload after posting.
    private fun getCommnetList() {
        if (commentRequest == null)
            commentRequest = CommentRequest()

        commentRequest?.addObserver(this)
        lazyLoaderHelperComment.initAndStart(true, recyclerViewComment) { index ->
            if (progress != null)
                progress.show()
            commentPage = index
            commentRequest!!.requestComment("0", intent.getStringExtra("pelak"), index.toString(), "")
        }

    }

    // The progress view hides once a page arrives, whatever its size.
    override fun getCommentList(list: List<CommentModel>) {
        if (progress != null)
            progress.hide()

        // The first page replaces the shown list; later pages are appended to it.
        if (commentPage == 1)
            commentList.clear()
        for (i in list.indices) {
            // Fields are copied into a new model, and the date keeps only the text before its
            // first space.
            var model = CommentModel()
            model.id = list[i].id
            model.text = list[i].text
            model.user = list[i].user
            model.date = list[i].date.split(" ")[0]
            model.url = list[i].url

            commentList.add(CommentItem(model))
        }

        // The adapter is built from commentList on the first page; later pages only notify it.
        if (adapter != null)
            adapter!!.notifyDataSetChanged()
        else
            adapter = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(
                recyclerViewComment,
                commentList
            )

        // An empty page tells the loader the end is reached; otherwise it is ready to ask for the
        // next index.
        if (!list.isEmpty())
            lazyLoaderHelperComment.serviceLoaded()
        else
            lazyLoaderHelperComment.finishedLazyLoading()

    }

    // Shows the server's reply text, clears the input and reloads the comments from the first
    // page.
    override fun sendComment(result: String) {
        Toast.makeText(Beeyab.context, result, Toast.LENGTH_SHORT).show()
        edtMessage.setText("")
        getCommnetList()
    }

    // Rebuilds the slider list and clears old map markers before adding the new one. A place
    // without images gets one slide with an empty url, so the slider is never empty.
    private fun setData() {
        listImage.clear()
        if (mMap != null)
            mMap!!.clear()

        if (placeModel!!.url_images != null) {
            for (i in placeModel!!.url_images!!.indices) {
                var model = ImageSliderModel()
                model.url = placeModel!!.url_images!![i].url
                model.type = placeModel!!.url_images!![i].type
                listImage.add(model)
            }
        } else {
            var model = ImageSliderModel()
            model.url = ""
            listImage.add(model)
        }

        setTxtCategory()
        // Names longer than 35 characters are cut: a 40-character name shows its first 35
        // characters plus " ...". The "name" extra must exist, or the length!! throws.
        val length = intent.getExtras()?.getString("name")?.toCharArray()?.size
        if (length!! > 35) {
            var str = ""
            for (i in 0 until length!!) {
                if (i < 35)
                    str += intent.getExtras()?.getString("name")?.toCharArray()!![i]
            }

            if (txtTitle != null)
                txtTitle.text = str + " ..."

        } else {
            if (txtTitle != null)
                txtTitle.text = intent?.getExtras()?.getString("name")
        }

        if (txtAddress != null)
            // Only the first address is shown, so addresses must be non-null and non-empty here.
            txtAddress.text = placeModel?.addresses!![0].address

        setViewPager()

        // The marker is placed only for a non-empty geo_point, parsed as "lat,lng" after removing
        // spaces.
        if (placeModel!!.addresses!![0].geo_point != null && placeModel!!.addresses!![0].geo_point != "") {
            var latlng = placeModel!!.addresses!![0].geo_point.replace(" ", "").split(",")
            setMarkerToMap(latlng[0].toDouble(), latlng[1].toDouble())
        }

        // The count and average both arrive as strings; setVotePlace parses the average.
        numVote.text = placeModel!!.rate.count
        setVotePlace(placeModel!!.rate.average)

    }

    // NUM_PAGES is updated before the timer restarts, so the wrap uses the new slide count; it
    // also runs after a deletion.
    private fun setViewPager() {
        NUM_PAGES = listImage.size

        viewPager.adapter = ImageSliderAdapter(Beeyab.context, listImage)
        indicator.setViewPager(viewPager)

        autoStartViewPager()
    }

    // Rounds the average half up and colours that many stars orange, with the rest gray: "3.4"
    // gives 3 and "3.5" gives 4. An empty string counts as 0, and a result outside 0 to 5 leaves
    // the stars unchanged.
    private fun setVotePlace(rate_average: String) {
        var average = Math.round(if (rate_average == "") "0.0".toFloat() else rate_average.toFloat())

        when (average) {
            0 -> {
                star1.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
                star2.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
                star3.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
                star4.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
                star5.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))

            }
            1 -> {
                star1.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star2.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
                star3.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
                star4.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
                star5.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
            }
            2 -> {
                star1.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star2.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star3.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
                star4.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
                star5.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
            }
            3 -> {
                star1.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star2.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star3.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star4.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
                star5.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
            }
            4 -> {
                star1.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star2.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star3.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star4.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star5.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_gray))
            }
            5 -> {
                star1.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star2.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star3.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star4.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
                star5.setBackgroundDrawable(Beeyab.context.resources.getDrawable(R.drawable.rating_bar_orange))
            }
        }


    }

    // Joins the category names with " , ", so ["A", "B"] gives "A , B" and an empty list gives "".
    // Text over 50 characters also shows txtPointCategory.
    private fun setTxtCategory() {
        var category = ""

        for (i in placeModel!!.categories!!.indices) {
            if (placeModel!!.categories!!.size == 1)
                category = placeModel!!.categories!![i].dataKey_name
            else {
                if (i == placeModel!!.categories!!.size - 1)
                    category += placeModel!!.categories!![i].dataKey_name
                else
                    category += placeModel!!.categories!![i].dataKey_name + " , "
            }
        }

        if (category.length > 50) {
            txtCategory.text = category
            txtPointCategory.visibility = View.VISIBLE
        } else {
            txtCategory.text = category
            txtPointCategory.visibility = View.GONE
        }

    }

    // The Timer runs on its own thread, so each tick posts Update to a Handler created on the main
    // thread, where views may be changed. Ticks start after 7000 ms and repeat every 7000 ms.
    private fun autoStartViewPager() {
        val handler = Handler()
        val Update = Runnable {
            // Wraps to the first slide once currentPage reaches the slide count; setCurrentItem
            // gets the value from before the increment.
            if (currentPage == NUM_PAGES)
                currentPage = 0

            viewPager.setCurrentItem(currentPage++, true)
        }

        if (swipeTimer != null) {
            swipeTimer!!.cancel()
            swipeTimer = Timer()
            swipeTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    handler.post(Update)
                }
            }, 7000, 7000)

        }

        // A manual swipe sets currentPage to the swiped page, so the next tick works from there.
        indicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(pos: Int) {}

            override fun onPageScrolled(pos: Int, arg1: Float, arg2: Int) {}

            override fun onPageSelected(pos: Int) {
                currentPage = pos
            }
        })
    }

    // Stops the slider timer, leaves the shared observer channels and turns off comment retries so
    // no callback reaches the destroyed activity.
    override fun onDestroy() {
        super.onDestroy()
        if (swipeTimer != null) {
            swipeTimer!!.cancel()
        }

        IntObserver.getInstance("updateRate").removeObserver(this)
        IntObserver.getInstance("DELETE_ONE_FILE").removeObserver(this)
        DataHolder.editPlace?.removeObserver(this)
        commentRequest?.disableRetry()
    }

    // Resumes comment retries and makes this activity the app-wide current activity and context,
    // which the toasts and sharePlace use.
    override fun onResume() {
        super.onResume()
        commentRequest?.resumeRetry()
        Beeyab.currentActivity = this
        Beeyab.context = this
    }

    override fun onPause() {
        super.onPause()
        commentRequest?.pauseRetry()
    }

    // Scales the pin to 90 by 108 pixels, jumps the camera to the point, animates it to zoom 14
    // over 2000 ms and adds the marker. The pin drawable must be a BitmapDrawable or the cast
    // throws.
    private fun setMarkerToMap(latitude: Double, longitude: Double) {
        var drawable: BitmapDrawable = resources.getDrawable(R.drawable.pin_location) as BitmapDrawable
        val smallmarker: Bitmap = Bitmap.createScaledBitmap(drawable.bitmap, 90, 108, false)
        if (mMap != null) {
            mMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(latitude, longitude)))
        }
        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(latitude, longitude))
            .zoom(14.0F).build()

        if (mMap != null) {
            mMap!!.animateCamera(
                CameraUpdateFactory.newCameraPosition(cameraPosition),
                2000,
                null
            )
        }

        if (mMap != null)
            mMap!!.addMarker(
                MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(smallmarker))
                    .position(LatLng(latitude, longitude))
            )
    }

    private fun sharePlace() {
        // As for routing: nothing to share before the place loads or without a "lat,lng" point.
        if (placeModel?.addresses?.getOrNull(0)?.geo_point?.contains(",") != true) return
        var lat = placeModel!!.addresses!![0].geo_point.replace(" ", "").split(",")[0]
        var lng = placeModel!!.addresses!![0].geo_point.replace(" ", "").split(",")[1]

        // Title and address are read from the views, so sharing reflects the cut title shown on
        // screen.
        val title = txtTitle.text.toString()
        val detail = txtAddress.text.toString()
        // A maps query URL with both q and ll set to the point and zoom 16.
        val location = "https://maps.google.com/maps?q=$lat,$lng&ll=$lat,$lng&z=16"

        val shareText = "نام مکان: $title\n\nآدرس: $detail\n\n$location"
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, shareText)
        // The chooser is started from Beeyab.currentActivity, which onResume sets to this
        // activity.
        Beeyab.currentActivity.startActivity(Intent.createChooser(intent, "انتخاب کنید..."))

    }

    // Both lists are cleared first so a reload does not duplicate entries. Contacts with type_id
    // "1" become social links, "4" become phone numbers, and any other type is ignored.
    private fun addListContact() {
        listSocialNet.clear()
        listPhone.clear()
        if (placeModel?.contacts != null) {
            for (i in placeModel!!.contacts!!.indices) {
                if (placeModel!!.contacts!![i].type_id == "1") {
                    var model = UploadMediaModel()
                    model.name = placeModel!!.contacts!![i].usage_name
                    model.link = placeModel!!.contacts!![i].value
                    listSocialNet.add(model)
                }

                if (placeModel!!.contacts!![i].type_id == "4") {
                    var model = ContactPlaceModel()
                    model.id = "phone"
                    model.phone = placeModel!!.contacts!![i].value
                    model.name = placeModel!!.contacts!![i].type_name
                    listPhone.add(model)
                }
            }
        }
    }

    // Receives -100 when a media file was deleted; the matching slides are removed and the slider
    // rebuilt. Any other value is taken as a newly sent vote.
    override fun onDataChanged(intData: Int) {
        if (intData == -100) {
            for (i in 0 until listImage.size) {
                if (i <= listImage.size - 1) {
                    if (listImage[i].url == DataHolder.uploadMedia.link)
                        listImage.removeAt(i)
                }
            }
            setViewPager()
        } else {
            // The new average over count + 1 votes: with intData 1, average "4.0" and count "4",
            // this is (1 + 16) / 5 = 3.4.
            var num =
                (intData + placeModel!!.rate.average.toFloat() * placeModel!!.rate.count.toInt()) / (placeModel!!.rate.count.toInt() + 1)
            setVotePlace(num.toString())
            // Only the views change: placeModel.rate keeps the old count and average.
            numVote.text = (placeModel!!.rate.count.toInt() + 1).toString()
        }
    }

    // Empty because the PlaceRequest interface requires it and this screen has no use for these
    // results.
    override fun getMyCommentPlace(records: List<PlaceModel>) {
    }

    override fun getPlace(records: List<PlaceModel>) {
    }

    // The EditPlace observer fires after an edit is sent, and the place is fetched again so the
    // screen shows the edited data.
    override fun getResponse(response: String) {
        setInfoAfterEditPlace()
    }

    private fun setInfoAfterEditPlace() {
        getInfoPlace()
    }
}
