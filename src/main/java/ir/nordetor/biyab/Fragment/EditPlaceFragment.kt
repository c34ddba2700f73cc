/*
 * Lets the user edit a place that already exists. The form is seeded from the PlaceModel passed in
 * through DataHolder: address, contacts, media, categories and map point. The user can then add or
 * remove phones, social links, media files and categories, and pick a province and city. On
 * confirm, the edited values are written back into that same model and sent through EditPlace.
 * Data arrives through callbacks. The province, combobox, category and edit helpers call the fill
 * and get methods here, and the contact, media, int and category observers report clicks on list
 * items. Each list of models has a matching list of display items. Every add or remove must keep
 * both in step, along with listTotalContact or listMedia.
 */
package ir.nordetor.biyab.Fragment

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.peldenia.tiro.UiHelper.CitiesSelection
import com.talrafen.calendarview.Fragments.CalendarFragments.StringListSlidingMenue
import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.DataItem.DataItemBase
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import ir.nordetor.biyab.R
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Helper.LazyLoaderHelper
import ir.nordetor.biyab.ListItem.Category.CategoryItem
import ir.nordetor.biyab.ListItem.Category.MainCategoryItem
import ir.nordetor.biyab.ListItem.Category.SelectedCategoryItem
import ir.nordetor.biyab.ListItem.RegisterPlace.MediaItem
import ir.nordetor.biyab.ListItem.RegisterPlace.PhoneItem
import ir.nordetor.biyab.ListItem.RegisterPlace.SocialNetworkItem
import ir.nordetor.biyab.Model.CategoryModel
import ir.nordetor.biyab.Model.ContactPlaceModel
import ir.nordetor.biyab.Model.DataComboboxModel
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.Model.ProvincesModel
import ir.nordetor.biyab.Model.UploadMediaModel
import ir.nordetor.biyab.Observer.CategorySelectionObserver
import ir.nordetor.biyab.Observer.ContactObserver
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.Observer.MediaObserver
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.ChangerFragment
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.CategorySelection
import ir.nordetor.biyab.UiWebServiceHelper.EditPlace
import ir.nordetor.biyab.UiWebServiceHelper.RequestDataCombobox

import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import java.util.concurrent.Future

import kotlinx.android.synthetic.main.fragment_edit_place.view.*
import org.jetbrains.anko.doAsync

/**
 * Implements every helper and observer callback interface, so each loader and each list item
 * reports straight back to this fragment. All form state lives in the fields below and stays until
 * the fragment is destroyed.
 */
class EditPlaceFragment : androidx.fragment.app.Fragment(), IntObserver.IntDataObserver
    , CitiesSelection.CitySelectionInterface, RequestDataCombobox.GetDataCombobox
    , ContactObserver.ContactObserverInterface, CategorySelection.GetCategoryAndSubCategory
    , CategorySelectionObserver.SelectCategoryObserver, OnMapReadyCallback, EditPlace.Edit, MediaObserver.MediaDataObserver {
    // Request code for the video capture activity. onActivityResult tests it after the crop
    // request code and before the GET_FILE branch.
    private var TAKE_VIDEO: Int = 0
    // Root of the inflated layout, set in onCreateView. Nearly every method dereferences it with
    // !!, so none of them may run before onCreateView.
    var contentView: View? = null
    // The model being edited. The fabOk handler writes the edited values into this same object and
    // then submits it.
    public var placeModel: PlaceModel? = null

    // Stays null until onMapReady, so map calls made before then are skipped by their null checks.
    private var mMap: GoogleMap? = null
    private var loadingDialog: Dialog? = null
    private var contactObserver: ContactObserver? = null
    private var categorySelection: CategorySelection? = null
    private var requestCombobox: RequestDataCombobox? = null
    public var citySelectionUiHelper: CitiesSelection? = null
    // Backing data for the province spinner. A position reported by the spinner indexes straight
    // into this list.
    val listProvinces = mutableListOf<ProvincesModel>()
    val listCities = mutableListOf<ProvincesModel>()
    // Province id last chosen in the spinner. It starts empty, so the first selection reported
    // always differs from it and triggers a city load.
    var idProvinces: String = ""
    // City id sent as placeModel.city on submit. It stays empty until the city spinner reports a
    // selection.
    var idCities: String = ""
    private val listPhone = mutableListOf<ContactPlaceModel>() //لیست مربوط به شماره ثابت اطلاعات تماس
    private val listItemPhone = mutableListOf<PhoneItem>() //لیست  آیتم  شماره ثابت اطلاعات تماس
    // Id and name of the social network type last picked in the spinner. addSocialNetwork copies
    // them into each new link, so a link added before any pick gets empty values.
    var idCamboboxSelected = ""
    private var nameCamboboxSelected = ""
    private val listComboboxSocialNetwork = mutableListOf<DataComboboxModel>() //لیست منوی کشویی شبکه های اجتماعی
    private var listSocialNetwork = mutableListOf<ContactPlaceModel>() //لیست مربوط به شماره شبکه اجتماعی اطلاعات تماس
    // Every phone and social contact that will be submitted. The fabOk handler assigns it to
    // placeModel.listTotalContact, so adds and removes must update it together with the per-type
    // lists.
    private var listTotalContact = mutableListOf<ContactPlaceModel>() //لیست  اطلاعات تماس
    private var listSocialNet = mutableListOf<ContactPlaceModel>() //لیست  شبکه اجتماعی اطلاعات تماس
    private val listItemSocial = mutableListOf<SocialNetworkItem>() //لیست  آیتم اطلاعات تماس شبکه اجتماعی
    // Media to submit, kept in step with listItemMedia: each MediaItem wraps the UploadMediaModel
    // at its side.
    private val listMedia = mutableListOf<UploadMediaModel>() //لیست مربوط به رسانه های اختصاصی
    private val listItemMedia = mutableListOf<MediaItem>() //لیست آیتم های نمایشی رسانه های اختصاصی
    // Request code for the generic file picker started in getFile.
    private val GET_FILE = 1
    private var uploaded_file: File? = null
    // Lowercased extension of the last file picked. addMedia reads it with !!, so every caller
    // sets it before calling addMedia.
    private var formatFile: String? = null
    // Top-level category items, built with level "3" so that selecting one loads its
    // subcategories.
    private val listCategory = mutableListOf<CategoryItem>()
    // Subcategory items, built with level "4". The list is cleared before each new subcategory
    // load and appended to when results arrive.
    private val listSubCategory = mutableListOf<CategoryItem>()
    // Chips shown in the selected-category grid. They mirror categorySelected one for one as
    // categories are added and removed.
    private val listSubCategorySelected = mutableListOf<SelectedCategoryItem>()
    // Categories whose ids are joined into placeModel.favorite_category on submit. It must not be
    // empty when the user confirms.
    private var categorySelected = mutableListOf<CategoryModel>()
    //adapter
    private var adapterPhone: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var adapterSocial: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var adapterUploadMedia: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    // One loader is shared by the category and subcategory lists. Each initAndStart call points it
    // at a different RecyclerView.
    private var lazyLoaderHelper = LazyLoaderHelper()
    private var adapterCategory: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var adapterSubCategory: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var adapterSubCategorySelected: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null

    private var categoryId: String = ""
    // Futures of the background spinner-filling tasks, kept so onDestroyView can cancel them once
    // the views are gone.
    public var threaddProvinces: Future<Unit>? = null
    public var threaddCity: Future<Unit>? = null
    public var threadSocialNetwork: Future<Unit>? = null


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false, as required, because the fragment manager adds the
        // view to the container itself.
        contentView = inflater.inflate(R.layout.fragment_edit_place, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The same callback receives ints from two named channels. onDataChanged does not tell
        // them apart by channel, only by value.
        IntObserver.getInstance("StepperRegister").addObserver(this)
        IntObserver.getInstance("setPoint").addObserver(this)
        // Media item events for the "deleteImage" channel arrive through onUploadMedia and
        // setMediaItem.
        MediaObserver.getInstance("deleteImage").addObserver(this)
        if (contactObserver == null) {
            // Kept in a field so onDestroyView removes this fragment from the same ContactObserver
            // instance it was added to.
            contactObserver = ContactObserver.getInstance()
        }
        contactObserver?.addObserver(this)
        CategorySelectionObserver.getInstance().addObserver(this)

        // The place to edit is handed over through DataHolder.editPlaceModel and must hold at
        // least one address with a "lat,lon" geo_point. A recreated view keeps the model it had,
        // since onDestroyView resets the holder.
        placeModel = placeModel ?: DataHolder.editPlaceModel
        // Built from the application context held by Beeyab, not from this fragment's activity.
        loadingDialog = BiyabUtils.showWaitingDialog(Beeyab.context)
        loadingDialog!!.show()


        // Closes the dialog on a fixed timer, whether or not any of the loads below have finished.
        Beeyab.handler.postDelayed(object : Runnable {
            override fun run() {
                loadingDialog!!.dismiss()
            }
        }, 2000L) // dismiss the waiting dialog after two seconds

        // initialize runs first because it requests the map and reads the place's first address.
        // addListPhone, setCategoryPlace and setMedia then fill the lists before any user input,
        // and setOnClick binds the buttons last.
        initialize()
        addListPhone()
        getDataProvinces()
        getComboboxData()
        getDataCategory()
        setCategoryPlace()
        setMedia()

        setOnClick()


    }

    // Undoes the registrations made in onViewCreated, plus the EditPlace observer added on submit.
    // Resetting DataHolder.editPlaceModel to an empty model keeps a later screen from reusing this
    // place. cancel(true) interrupts the background tasks if they are still running.
    override fun onDestroyView() {
        super.onDestroyView()
        IntObserver.getInstance("StepperRegister").removeObserver(this)
        CategorySelectionObserver.getInstance().removeObserver(this)
        contactObserver?.removeObserver(this)
        IntObserver.getInstance("setPoint").removeObserver(this)
        MediaObserver.getInstance("deleteImage").removeObserver(this)
        DataHolder.editPlace?.removeObserver(this)
        DataHolder.editPlaceModel = PlaceModel()
        threaddProvinces?.cancel(true)
        threaddCity?.cancel(true)
        threadSocialNetwork?.cancel(true)
    }


    // Requests the map and fills the fixed fields. It reads addresses[0], so a place with a null
    // or empty address list throws here.
    private fun initialize() {
        initializeMap()

        contentView!!.edtAddress.setText(placeModel!!.addresses!!.get(0).address)

          contentView!!.txtTitle.setText(requireContext().resources.getString(R.string.edit) + " \" " + placeModel?.name + " \" ")


        // The synthetic view lookups can return null when the layout lacks a view, so each button
        // icon is set only when its view exists.
        if (contentView!!.imgAdd != null) {
            contentView!!.imgAdd.setBackgroundDrawable(contentView!!.imgAdd.context.resources.getDrawable(R.drawable.ic_add_white))
        }

        if (contentView!!.imgAddSocial != null) {
            contentView!!.imgAddSocial.setBackgroundDrawable(contentView!!.imgAdd.context.resources.getDrawable(R.drawable.ic_add_white))
        }

        if (contentView!!.imgAddImage != null) {
            contentView!!.imgAddImage.setBackgroundDrawable(contentView!!.imgAdd.context.resources.getDrawable(R.drawable.ic_add_white))
        }
        contentView!!.edtAddress.setOnKeyListener(EnterKeyListener)

    }


    // Called by getMapAsync once the map is ready. It saves the map, rebinds the clicks and copies
    // the place's "lat,lon" point into DataHolder. It jumps the camera there, then animates it to
    // zoom 12 over 2000 ms, and drops the pin. Writing the point back through Double.toString
    // normalises it: "35.70,51.40" becomes "35.7,51.4".
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        setOnClick()


        // DataHolder.lat and lon are kept as strings. The fabOk handler joins them into geo_point,
        // so a new point put into DataHolder replaces the stored one on submit.
        DataHolder.lat = placeModel!!.addresses!!.get(0).geo_point.split(",")[0]
        DataHolder.lon = placeModel!!.addresses!!.get(0).geo_point.split(",")[1]

        if (mMap != null) {
            mMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(placeModel!!.addresses!!.get(0).geo_point.split(",")[0].toDouble(), placeModel!!.addresses!!.get(0).geo_point.split(",")[1].toDouble())))
        }

        // The camera already sits on the point from moveCamera, so this animation only changes the
        // zoom.
        var cameraPosition = CameraPosition.builder()
                .target(LatLng(placeModel!!.addresses!!.get(0).geo_point.split(",")[0].toDouble(), placeModel!!.addresses!!.get(0).geo_point.split(",")[1].toDouble()))
                .zoom(12F)
                .build()
        if (mMap != null) {
            mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null)
        }



        setGeoPointPlace(placeModel!!.addresses!!.get(0).geo_point.split(",")[0].toDouble(),placeModel!!.addresses!!.get(0).geo_point.split(",")[1].toDouble())
        setMarkerToMap(placeModel!!.addresses!!.get(0).geo_point.split(",")[0].toDouble(), placeModel!!.addresses!!.get(0).geo_point.split(",")[1].toDouble())

    }

    // Asks the map fragment in the layout for its map only once. The result comes back in
    // onMapReady.
    private fun initializeMap() {
        if (mMap == null) {
            (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
        }
    }

    // Any view's window token in this window works here. edtAddress is used only as a handle to
    // reach that window.
    private fun closeKeyboard() {
        val imm = Beeyab.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(contentView!!.edtAddress.windowToken, 0)
    }

    // Runs from both onViewCreated and onMapReady. Each setOnClickListener replaces the previous
    // listener, so calling it twice does not stack handlers.
    private fun setOnClick() {
        contentView!!.mapSelect.setOnClickListener(ShowFullMapClickListener)

        contentView!!.rl.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                closeKeyboard()
            }
        })
        contentView!!.rlBack.setOnClickListener(BackClickListener)
        if (contentView!!.rlAdd != null) {
            contentView!!.rlAdd.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // An empty phone field is ignored without a message. Every other check happens
                    // in addPhoneToList.
                    if (contentView!!.edtPhone.text.toString() != "") {
                        addPhoneToList()
                    }
                }

            })
        }

        if (contentView!!.rlAddSocial != null) {
            contentView!!.rlAddSocial.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (contentView!!.edtAddressLink.text.toString() != "") {
                        addSocialNetToList()
                    }
                }

            })
        }

        if (contentView!!.rlMedia != null) {
            contentView!!.rlMedia.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // When storage permission is missing, this tap only requests it, and
                    // chooseFile is not called.
                    if (checkPermission()) {
                        chooseFile()

                    } else {
                        requestPermission()
                    }

                }

            })
        }

        if (contentView!!.fabOk != null) {
            contentView!!.fabOk.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // The full name is built from the stored user's name and family. When it
                    // equals the guest-user string, the user is sent to complete the profile
                    // instead of submitting.
                    var profileName: String = BiyabSharedPreferencesHelper(context).userModel?.name + " " + BiyabSharedPreferencesHelper(context).userModel?.family
                    if (profileName == requireContext().resources.getString(R.string.gusted_user)) {
                        val editProfileFragment = EditProfileFragment()
                        val bundle = Bundle()
                        bundle.putString("checkTitle", "3")
                        editProfileFragment.arguments = bundle
                        ChangerFragment.replaceFragmentsWithfadeAnimation(editProfileFragment)
                    } else {
                        // The category check comes before the address check. Each failure returns
                        // from onClick before anything is written into placeModel.
                        if (categorySelected.size == 0) {
                            Toast.makeText(context, requireContext().resources.getString(R.string.error_selected_category), Toast.LENGTH_SHORT).show()
                            return
                        }
                        if (contentView!!.edtAddress.text.toString() == "") {
                            contentView!!.edtAddress.error = requireContext().resources.getString(R.string.error_address)
                            return
                        }


                        // Writes the form state into the shared placeModel. This happens only
                        // after both checks pass, so a rejected tap leaves the model unchanged.
                        placeModel?.listTotalContact = listTotalContact
                        placeModel?.listMedia = listMedia
                        placeModel?.address = contentView!!.edtAddress.text.toString()
                        placeModel?.city =idCities
                        placeModel?.geo_point = DataHolder.lat +","+DataHolder.lon
                        // Joins the selected ids with commas and no trailing comma. Ids 12, 7 and
                        // 30 give "12,7,30". The list is never empty here, because the size check
                        // above returns first.
                        var categoryItemId = ""
                        for (i in 0 until categorySelected.size) {
                            if (i == categorySelected.size - 1) {
                                categoryItemId = categoryItemId + categorySelected[i].id
                            } else {
                                categoryItemId = categoryItemId + categorySelected[i].id + ","
                            }
                        }
                        placeModel?.favorite_category = categoryItemId

                        sendRequestEditPlace()

                    }
                }
            })
        }

    }

    // A single EditPlace is kept in DataHolder and reused across submits. This fragment registers
    // itself on each call, so the reply arrives in getResponse.
    private fun sendRequestEditPlace() {
        if (DataHolder.editPlace == null) {
            DataHolder.editPlace = EditPlace()
        }
        DataHolder.editPlace!!.addObserver(this)
        DataHolder.editPlace!!.editPlace(placeModel!!)
    }


    // Stores the point as "lat,lon" using Double.toString for each part. Nothing happens when
    // placeModel is null.
    private fun setGeoPointPlace(lat:Double,lon:Double){
        if(placeModel!=null){
            placeModel!!.geo_point=lat.toString()+","+lon.toString()
        }
    }

    // Clearing the map first leaves only one pin at a time. The pin drawable must be a
    // BitmapDrawable for the cast, and it is scaled to 90 by 108 pixels.
    private fun setMarkerToMap(lat: Double, lon: Double) {
        if (mMap != null) {
            mMap!!.clear()
        }
        val b = (resources.getDrawable(R.drawable.pin_location) as BitmapDrawable).getBitmap()
        val smallMarker = Bitmap.createScaledBitmap(b, 90, 108, false)
        if (mMap != null) {
            mMap!!.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(smallMarker)).position(LatLng(lat, lon)))
        }
    }

    // Only the value 6 has an effect. It then reads the point stored in DataHolder, animates the
    // camera there and moves the pin. placeModel is left alone, because the fabOk handler reads
    // DataHolder directly.
    override fun onDataChanged(intData: Int) {
        if (intData == 6) {
            var cameraPosition = CameraPosition.builder()
                    .target(LatLng(DataHolder.lat.toDouble(), DataHolder.lon.toDouble()))
                    .zoom(12F)
                    .build()
            if (mMap != null) {
                mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null)
            }
            setMarkerToMap(DataHolder.lat.toDouble(), DataHolder.lon.toDouble())

        }
    }


    //get data category
    private fun getDataCategory() {
        // Creates the category loader on first use and registers this fragment with it. The lazy
        // loader then calls the lambda with its own value, passed as a string, and the results
        // arrive in fillCategory.
        if (categorySelection == null) {
            categorySelection = CategorySelection()
        }
        categorySelection?.addObserver(this)

        lazyLoaderHelper.initAndStart(false, requireView().recyclerViewFavorit) {
            categorySelection!!.loadCategory(it.toString())
        }
    }

    // Reuses the same loader and lazy helper as the top-level categories, pointed at the
    // subcategory RecyclerView. The results arrive in fillSubCategory.
    private fun getDataSubCategory(idCategory: String) {
        if (categorySelection == null) {
            categorySelection = CategorySelection()
        }
        categorySelection?.addObserver(this)

        lazyLoaderHelper.initAndStart(false, requireView().recyclerViewSubCategory) {
            categorySelection!!.loadSubCategory(it.toString(), idCategory)
        }
    }

    //fill List category
    override fun fillCategory(listCategory: List<CategoryModel>?) {
        // The loader's callback. It hands the result on unchanged.
        setDataCategory(listCategory)
    }

    // The loader's callback for subcategories. It hands the result on unchanged.
    override fun fillSubCategory(listSubCategory: List<CategoryModel>?) {
        setSubCategory(listSubCategory)
    }

    // A null result stops the lazy loader. Otherwise each model is copied with level "4", which
    // makes onItemSelected treat it as selectable. The copies are appended, and the adapter is
    // created on the first batch and only notified afterwards.
    private fun setSubCategory(list: List<CategoryModel>?) {
        if (list == null) {

            lazyLoaderHelper.finishedLazyLoading()
            return
        }
        //lazyLoader
        lazyLoaderHelper.serviceLoaded()
        for (i in 0 until list.size) {
            val categoryModel = CategoryModel()
            categoryModel.id = list.get(i).id
            categoryModel.name = list.get(i).name
            categoryModel.level = "4"
            categoryModel.url = list.get(i).url
            listSubCategory.add(MainCategoryItem(categoryModel))
        }
        if (adapterSubCategory != null) {
            adapterSubCategory!!.notifyDataSetChanged()
        } else {
            if (requireView().recyclerViewSubCategory != null) {
                adapterSubCategory = RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(requireView().recyclerViewSubCategory, listSubCategory)
            }
        }
    }

    // Same flow as setSubCategory, but items get level "3", so selecting one opens its
    // subcategories instead of adding it.
    private fun setDataCategory(list: List<CategoryModel>?) {
        if (list == null) {
            lazyLoaderHelper.finishedLazyLoading()
            return
        }
        for (i in 0 until list.size) {
            val categoryModel = CategoryModel()
            categoryModel.id = list.get(i).id
            categoryModel.name = list.get(i).name
            categoryModel.level = "3"
            categoryModel.url = list.get(i).url
            listCategory.add(MainCategoryItem(categoryModel))
        }

        if (adapterCategory != null) {
            adapterCategory!!.notifyDataSetChanged()
        } else {
            if (requireView().recyclerViewFavorit != null) {
                adapterCategory = RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(requireView().recyclerViewFavorit, listCategory)
            }
        }
        lazyLoaderHelper.serviceLoaded()
    }

    //get data provinces
    private fun getDataProvinces() {
        // The provinces arrive asynchronously in fillProvince.
        if (citySelectionUiHelper == null) {
            citySelectionUiHelper = CitiesSelection()
        }
        citySelectionUiHelper?.addObserver(this)
        citySelectionUiHelper?.loadProvinces()

    }

    //fill provinces
    override fun fillProvince(provinceList: MutableList<ProvincesModel>) {
        // Replaces the province data, then fills the spinner in the background. The listener
        // reacts only when the chosen province differs from the current one: it empties the city
        // spinner so old cities do not linger, then asks for the new province's cities.
        listProvinces.clear()
        listProvinces.addAll(provinceList)
        setDataProvinces()
        if (requireView().spinnerProvinces != null) {
            requireView().spinnerProvinces!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, l: Long) {
                    if (listProvinces.get(position).province_id != idProvinces) {
                        idProvinces = listProvinces.get(position).province_id
                        if (requireView().spinnerCities != null) {
                            requireView().spinnerCities!!.setAdapter(null)
                        }
                        if (citySelectionUiHelper != null) {
                            citySelectionUiHelper!!.provinceSelected(idProvinces)
                        }
                    }
                }

                override fun onNothingSelected(arg0: AdapterView<*>) {}
            })
        }
    }

    //fill cities
    override fun fillCities(cityList: MutableList<ProvincesModel>) {
        // Replaces the city data and fills the spinner in the background. Each selection stores
        // that city's id for submit.
        listCities.clear()
        listCities.addAll(cityList)
        setDataCities()
        if (requireView().spinnerCities != null) {
            requireView().spinnerCities!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, l: Long) {
                    idCities = listCities.get(position).city_id
                }

                override fun onNothingSelected(arg0: AdapterView<*>) {}
            })
        }
    }

    // The Future is kept so onDestroyView can cancel the task if it outlives the view.
    private fun setDataProvinces() {
        threaddProvinces = doAsync(task = LoadProvincesTask(this))
    }

    private fun setDataCities() {
        threaddCity = doAsync(task = LoadCitiesTask(this))
    }

    // Asks for the "socialnet_address" combobox options. The reply arrives in getResponseCombobox.
    private fun getComboboxData() {
        if (requestCombobox == null) {
            requestCombobox = RequestDataCombobox()
        }
        requestCombobox?.addObserver(this)
        requestCombobox?.sendRequest("socialnet_address")
    }

    // Retries of the combobox request follow the fragment lifecycle: paused in onPause, resumed in
    // onResume and turned off in onDestroy.
    override fun onDestroy() {
        super.onDestroy()
        requestCombobox?.disableRetry()
    }

    override fun onResume() {
        super.onResume()
        requestCombobox?.resumeRetry()
    }

    override fun onPause() {
        super.onPause()
        requestCombobox?.pauseRetry()
    }

    // Keeps its own copy of the options, so spinner positions can be mapped back to ids after the
    // background task has filled the spinner.
    override fun getResponseCombobox(response: MutableList<DataComboboxModel>) {
        listComboboxSocialNetwork.clear()
        listComboboxSocialNetwork.addAll(response)
        setDataComboboxSocialNetwork(response)
        if (requireView().spinnerSocialNetwork != null) {
            requireView().spinnerSocialNetwork!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, l: Long) {
                    // With no options, nothing is recorded and the previous id and name stay.
                    if (listComboboxSocialNetwork.size > 0) {
                        // Position 0 is the prompt, so the option is response[position - 1].
                        if (position > 0) {
                            idCamboboxSelected = listComboboxSocialNetwork.get(position - 1).id
                            nameCamboboxSelected = listComboboxSocialNetwork.get(position - 1).name
                        }

                    }

                }

                override fun onNothingSelected(arg0: AdapterView<*>) {}
            })
        }
    }

    private fun setDataComboboxSocialNetwork(response: MutableList<DataComboboxModel>) {
        // The spinner list starts with the prompt entry. This is why the selection listener
        // subtracts one from the position: position 2 maps to response[1].
        var listSelect = arrayListOf<String?>()
        listSelect.add("لطفاً انتخاب کنید")
        threadSocialNetwork = doAsync(task = LoadSocialNetworkTask(this, response, listSelect))
    }

    // The checks run in this order: count, duplicate, then format. With three phones listed, size
    // 3 is greater than 2 and the add is refused, so at most three phones fit.
    private fun addPhoneToList() {
        if (listPhone.size > 2) {
            Toast.makeText(context, requireContext().resources.getString(R.string.warning_add_phone), Toast.LENGTH_SHORT).show()
            return
        }
        //check before put
        if (checkBeforeAddPhone()) {
            // A duplicate clears the field. An invalid number keeps its text and shows an error,
            // so the user can correct it.
            contentView!!.edtPhone.setText("")
            Toast.makeText(context, requireContext().resources.getString(R.string.warning_add_phone_repeat), Toast.LENGTH_SHORT).show()
            return
        }
        if (!(BiyabUtils.validConstantPhoneNumber(contentView!!.edtPhone.text.toString()))) {
            contentView!!.edtPhone.error = requireContext().resources.getString(R.string.warning_add_phone_not_valid)
            return
        }
        addPhone(contentView!!.edtPhone.text.toString())

    }

    // New phones get the id "phone", which is the marker onPhoneChanged checks before it removes
    // an entry. Each item records its index at the time it was added.
    private fun addPhone(numberPhone:String) {
        val contactPlaceModel = ContactPlaceModel()
        contactPlaceModel.id = "phone"
        contactPlaceModel.contact_value = numberPhone
        contactPlaceModel.contact_type = "4"
        val phoneItem = PhoneItem(contactPlaceModel)
        phoneItem.position = listPhone.size
        listItemPhone.add(phoneItem)
        listPhone.add(contactPlaceModel)
        listTotalContact.add(contactPlaceModel)

        if (adapterPhone != null) {
            adapterPhone!!.notifyDataSetChanged()
        } else {
            if (requireView().recyclerViewPhone != null) {
                adapterPhone = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(requireView().recyclerViewPhone, listItemPhone)
            }
        }
    }

    // Sorts the place's stored contacts by type_id: "1" goes to the social lists, "4" goes to the
    // phone lists, and other types are dropped. Loaded phones also get the id "phone", with the
    // server id in idName, so they can be removed like new ones. Loaded social entries go into
    // listSocialNet and listItemSocial.
    private fun addListPhone() {
        if (placeModel?.contacts != null) {
            for (i in 0 until placeModel?.contacts!!.size) {
                if (placeModel?.contacts!!.get(i).type_id == "1") {
                    var contactPlaceModel = ContactPlaceModel()
                    contactPlaceModel.usage = "1"
                    contactPlaceModel.id = placeModel?.contacts!!.get(i).id
                    // The delete sends idName, so the server id goes there too, as for phones.
                    contactPlaceModel.idName = placeModel?.contacts!!.get(i).id
                    contactPlaceModel.name = placeModel?.contacts!!.get(i).usage_name
                    contactPlaceModel.contact_type = "1"
                    contactPlaceModel.contact_value = placeModel?.contacts!!.get(i).value
                    contactPlaceModel.check = "1"

                    listSocialNet.add(contactPlaceModel)

                    val item = SocialNetworkItem(contactPlaceModel)
                    listItemSocial.add(item)
                }
                if (placeModel?.contacts!!.get(i).type_id == "4") {
                    var contactPlaceModel = ContactPlaceModel()
                    contactPlaceModel.id = "phone"
                    contactPlaceModel.idName = placeModel?.contacts!!.get(i).id
                    contactPlaceModel.contact_value = placeModel?.contacts!!.get(i).value
                    contactPlaceModel.name = placeModel?.contacts!!.get(i).type_name
                    contactPlaceModel.contact_type = "4"
                    contactPlaceModel.check = "1"

                    val phoneItem = PhoneItem(contactPlaceModel)
                    phoneItem.position = listPhone.size
                    listItemPhone.add(phoneItem)
                    listPhone.add(contactPlaceModel)

                    listTotalContact.add(contactPlaceModel)
                }
            }
            // When the place has no social contacts, the adapter is not created here.
            // addSocialNetwork creates it on the first link instead.
            if (adapterSocial != null) {
                adapterSocial!!.notifyDataSetChanged()
            } else {
                if (requireView().recyclerViewPhone != null && listItemSocial.size > 0) {
                    adapterSocial = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(requireView().recyclerViewSocialNetwork, listItemSocial)
                }
            }


            if (adapterPhone != null) {
                adapterPhone!!.notifyDataSetChanged()
            } else {
                if (requireView().recyclerViewPhone != null) {
                    adapterPhone = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(requireView().recyclerViewPhone, listItemPhone)
                }
            }
        }
    }

    // Returns true when the field text exactly equals an entry's phone or contact_value. The match
    // is a plain string comparison, so "021 123" and "021123" count as different numbers.
    private fun checkBeforeAddPhone(): Boolean {
        for (i in 0 until listPhone.size) {
            if (listPhone.get(i).phone == contentView!!.edtPhone.text.toString()) {
                return true
            }
            if (listPhone.get(i).contact_value == contentView!!.edtPhone.text.toString()) {
                return true
            }
        }
        return false
    }

    private fun addSocialNetToList() {
        // A duplicate only shows a toast. Unlike a duplicate phone, the field keeps its text.
        if (checkBeforeAddSocialNet()) {
            Toast.makeText(context, requireContext().resources.getString(R.string.warning_add_social_net_repeat), Toast.LENGTH_SHORT).show()
            return
        }
        this.addSocialNetwork(contentView!!.edtAddressLink.text.toString())
    }

    // Returns true when an entry in listSocialNetwork has a link equal to the current field text.
    private fun checkBeforeAddSocialNet(): Boolean {
        for (i in 0 until listSocialNetwork.size) {
            if (listSocialNetwork.get(i).link == contentView!!.edtAddressLink.text.toString()) {
                return true
            }

        }
        return false
    }

    // Builds the contact from the network last picked in the spinner and the typed text. The same
    // model is added to the pending social list and to listTotalContact.
    private fun addSocialNetwork(social: String) {
        var contactPlaceModel = ContactPlaceModel()
        contactPlaceModel.usage = idCamboboxSelected
        contactPlaceModel.name = nameCamboboxSelected
        contactPlaceModel.contact_type = "1"
        contactPlaceModel.contact_value = social
        var item = SocialNetworkItem(contactPlaceModel)
        listItemSocial.add(item)
        listSocialNetwork.add(item.contactModel)
        listTotalContact.add(item.contactModel)

        if (adapterSocial != null) {
            adapterSocial!!.notifyDataSetChanged()
        } else {
            if (requireView().recyclerViewPhone != null) {
                adapterSocial = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(requireView().recyclerViewSocialNetwork, listItemSocial)
            }
        }
    }

    // Acts only on contacts whose id is "phone", which covers both new and loaded phones. Each
    // list removes by equality, and the whole list is then rebound.
    override fun onPhoneChanged(phone: PhoneItem) {
        if (phone.contactModel.id == "phone") {
            listPhone.remove(phone.contactModel)
            listItemPhone.remove(phone)
            listTotalContact.remove(phone.contactModel)
            Log.e("Phownwewww", phone.position!!.toString())

            if (adapterPhone != null) {
                adapterPhone!!.notifyDataSetChanged()
            }
        }

    }

    // Removes the contact from the pending social list, the shown items and listTotalContact, then
    // rebinds the whole list.
    override fun onSocialDataChanged(social: SocialNetworkItem) {

        listSocialNetwork.remove(social.contactModel)
        listItemSocial.remove(social)
        listTotalContact.remove(social.contactModel)
        if (adapterSocial != null) {
            adapterSocial!!.notifyDataSetChanged()
        }
    }

    // Both branches send the same request with code 105 to the current activity, which receives
    // the result. Below API 23 nothing is requested, because permissions are granted at install.
    protected fun requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Beeyab.currentActivity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        105)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Beeyab.currentActivity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        105)
            }
        }
    }

    // Checks storage access against the hosting activity. It must be granted before the source
    // menu opens.
    protected fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    }

    // Checks camera access. The source menu requires it before any of its three options, including
    // the plain file picker.
    protected fun checkPermissionCamera(): Boolean {
        return ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    }

    // Same shape as requestPermission, but for the camera permission, and it reuses code 105.
    protected fun requestPermissionCamera() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                        Manifest.permission.CAMERA)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Beeyab.currentActivity.requestPermissions(arrayOf(Manifest.permission.CAMERA),
                        105)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Beeyab.currentActivity.requestPermissions(arrayOf(Manifest.permission.CAMERA),
                        105)
            }
        }
    }


    //publish
    private fun chooseFile() {
        // Offers three sources in order: image, video, file. The chosen index maps to takePicture,
        // takeVideo and getFile, and any other index does nothing.
        val menue = StringListSlidingMenue()
        var listString = mutableListOf<String>()
        listString.add(requireContext().resources.getString(R.string.image))
        listString.add(requireContext().resources.getString(R.string.video))
        listString.add(requireContext().resources.getString(R.string.file))
        menue.setTitleList(listString, 15F)
        menue.setSelectListener(object : StringListSlidingMenue.ItemSelectedListener {
            override fun onItemSelected(item: Int) {
                if (checkPermissionCamera()) {
                    when (item) {
                        0 -> {
                            takePicture()
                        }
                        1 -> {
                            takeVideo()
                        }
                        2 -> {
                            getFile()

                        }
                    }
                } else {
                    requestPermissionCamera()
                }
            }
        })
        menue.show(childFragmentManager)
    }

    // Opens the cropper with a fixed 16:9 rectangle. It is started with this fragment, so the
    // result returns here under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
    private fun takePicture() {
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(16, 9)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .start(Beeyab.currentActivity, this)
    }

    // Asks the camera app for a clip of at most 60 seconds. When no app can handle the intent,
    // nothing happens and no message is shown.
    private fun takeVideo() {
        val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
        takeVideoIntent.putExtra("EXTRA_VIDEO_QUALITY", 0)
        if (takeVideoIntent.resolveActivity(requireActivity().packageManager) != null) {
            startActivityForResult(takeVideoIntent, TAKE_VIDEO)
        }
    }

    // Accepts any openable file of any MIME type. checkFormat filters the type later, in
    // onActivityResult.
    private fun getFile() {
        val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
        chooseFile.type = "*/*"
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(chooseFile, GET_FILE)
    }

    // The check ignores case because it lowercases first: "JPG" passes, while "gif" or an empty
    // extension fails.
    private fun checkFormat(format: String): Boolean {
        when (format.toLowerCase()) {
            "mp4", "jpeg", "jpg", "png" ->
                return true
            else -> {
                return false
            }
        }
    }

    // Routes by request code: crop result, then video, then the file picker. Each accepted branch
    // sets formatFile and uploaded_file before addMedia, because addMedia reads formatFile with
    // !!. Videos are not passed through checkFormat, and any exception in that branch is turned
    // into a toast.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A crop result is checked against the allowed formats before it is added. The lowercased
        // extension becomes the item's formatFile.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.getUri()
                var filePath: String? = null
                try {
                    filePath = BiyabUtils.getPath(requireContext(), resultUri)
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }

                if (filePath == null) {
                    throw NullPointerException()
                } else {

                    if (checkFormat(BiyabUtils.getFileExt(filePath))) {
                        val file = File(filePath)
                        formatFile = BiyabUtils.getFileExt(filePath).toLowerCase()
                        try {
                            uploaded_file = file
                            addMedia(uploaded_file!!, result.getUri())

                        } catch (error: IOException) {

                            error.printStackTrace()

                        }
                    } else {
                        Toast.makeText(context, "فرمت فایل غیر مجاز است", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else if (requestCode == TAKE_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                val videoUri = data!!.getData()
                try {

                    val filePath = BiyabUtils.getPath(requireContext(), videoUri!!)
                    formatFile = BiyabUtils.getFileExt(filePath!!).toLowerCase()
                    val file = File(filePath)
                    uploaded_file = file

                    addMedia(uploaded_file!!, videoUri)
                } catch (error: Exception) {
                    Toast.makeText(context, "مشکلی به وجود آمده، مجددا تلاش کنید", Toast.LENGTH_SHORT).show()
                }


            }
        } else {
            // A file whose path cannot be resolved and a file with a disallowed extension both get
            // the same toast.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == GET_FILE) {
                    val fileUri = data!!.getData()
                    var filePath: String? = null
                    try {
                        filePath = BiyabUtils.getPath(requireContext(), fileUri!!)
                    } catch (e: URISyntaxException) {
                        e.printStackTrace()
                    }

                    if (filePath == null) {
                        Toast.makeText(context, "فایل نامتعبر است", Toast.LENGTH_SHORT).show()
                    } else {

                        if (checkFormat(BiyabUtils.getFileExt(filePath))) {
                            formatFile = BiyabUtils.getFileExt(filePath).toLowerCase()
                            val file = File(filePath)
                            uploaded_file = file
                            addMedia(uploaded_file!!, data.getData()!!)

                        } else {
                            Toast.makeText(context, "فایل نامتعبر است", Toast.LENGTH_SHORT).show()
                        }

                    }
                } else {
                    Toast.makeText(context, "فرمت فایل غیر مجاز است", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    // New media carry the local file and URI. They have no id or link, unlike items loaded by
    // setMedia. The stored position is the item's index when added, and it goes stale once an
    // earlier item is removed.
    private fun addMedia(file: File, uri: Uri) {
        val uploadMediaModel = UploadMediaModel()
        uploadMediaModel.pathFile = ""
        uploadMediaModel.file = file
        uploadMediaModel.uri = uri
        uploadMediaModel.checkIconDelete = "1"
        uploadMediaModel.formatFile = formatFile!!
        val item = MediaItem(uploadMediaModel)
        item.postion = listItemMedia.size
        listItemMedia.add(item)
        listMedia.add(uploadMediaModel)

        if (adapterUploadMedia != null) {
            adapterUploadMedia!!.notifyDataSetChanged()
        } else {
            if (requireView().recyclerViewListImage != null) {
                adapterUploadMedia = RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(requireView().recyclerViewListImage, listItemMedia)
            }
        }

    }

    // Loads the place's existing media, skipping entries whose id is "". The id and link mark each
    // one as already uploaded. The adapter is created only when at least one item was loaded;
    // otherwise addMedia creates it.
    fun setMedia(){
        if(placeModel!!.url_images!=null){
            for (i in 0 until placeModel!!.url_images!!.size) {
                if(placeModel!!.url_images!!.get(i).id!=""){
                    val uploadMediaModel = UploadMediaModel()
                    uploadMediaModel.id = placeModel!!.url_images!!.get(i).id
                    uploadMediaModel.pathFile = ""
                    uploadMediaModel.formatFile = placeModel!!.url_images!!.get(i).type
                    uploadMediaModel.checkIconDelete = "1"
                    uploadMediaModel.link = placeModel!!.url_images!!.get(i).url
                    val item = MediaItem(uploadMediaModel)
                    item.postion = listItemMedia.size
                    listItemMedia.add(item)
                    listMedia.add(uploadMediaModel)
                }

            }
            if(adapterUploadMedia!=null){
                adapterUploadMedia!!.notifyDataSetChanged()
            } else{
                if(requireView().recyclerViewListImage!=null){
                    if (listItemMedia.size>0){
                        adapterUploadMedia = RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(requireView().recyclerViewListImage, listItemMedia)

                    }

                }
            }
        }
    }
    //delete media
    override fun onUploadMedia(addMediaItem: MediaItem) {

        // Removes just the one row through notifyItemRemoved, unlike setMediaItem, which rebinds
        // the whole list.
        listMedia.remove(addMediaItem.uploadMediaModel)
        // The item's current index (-1 for another screen's item): positions stored when added go
        // stale once an earlier item goes.
        val position = listItemMedia.indexOf(addMediaItem)
        listItemMedia.remove(addMediaItem)
        if (adapterUploadMedia != null && position >= 0) {
            adapterUploadMedia!!.notifyItemRemoved(position)
        }
    }

    //category selection
    private fun addCategorySelected(categoryModel: CategoryModel) {
        // Shows the selected-category panel and adds a chip. The grid adapter, three columns wide,
        // is created on first use.
        requireView().rlSelectedCategory.setVisibility(View.VISIBLE)
        listSubCategorySelected.add(SelectedCategoryItem(categoryModel))

        if (adapterSubCategorySelected != null) {
            adapterSubCategorySelected!!.notifyDataSetChanged()
        } else {
            if (requireView().recyclerViewSubCategory != null) {
                adapterSubCategorySelected = RecyclerViewDataItemAdapter.initializeGridRecyclerView(requireView().recyclerViewSubCategorySelected, 3, listSubCategorySelected)
            }
        }
    }

    // A level "3" item opens its subcategories: the header is set, the old list is cleared and a
    // new load starts. Any other level is added to the selection unless its id matches a chosen
    // item's id or dataKey_id. For example, a place loaded with category "12" ignores a later pick
    // with id "12".
    override fun onItemSelected(categoryModel: CategoryModel) {
        if (categoryModel.level == "3") {
            if (requireView().txtSubCategory != null) {
                requireView().txtSubCategory.setText(categoryModel.name)
            }
            listSubCategory.clear()
            getDataSubCategory(categoryModel.id)
        } else {
            var checkSubCat = false
            for (i in 0 until categorySelected.size) {
                if ((categoryModel.id == categorySelected.get(i).id) || (categoryModel.id == categorySelected.get(i).dataKey_id)) {
                    checkSubCat = true
                    break
                }
            }
            if (!checkSubCat) {
                if (categorySelected.contains(categoryModel)) {

                } else {
                    categorySelected.add(categoryModel)
                    addCategorySelected(categoryModel)
                }
            }

        }
    }

    // Only level "-1" removals act. The first chip whose id or dataKey_id matches is removed, the
    // panel hides when no chips are left, and the model is dropped from categorySelected by
    // equality.
    override fun onItemRemoved(categoryModel: CategoryModel) {
        if (categoryModel.level == "3") {
        } else {
            if (categoryModel.level == "-1") {
                for (i in 0 until listSubCategorySelected.size) {
                    if ((listSubCategorySelected.get(i).categoryModel.id == categoryModel.id) || (listSubCategorySelected.get(i).categoryModel.dataKey_id == categoryModel.id)) {
                        listSubCategorySelected.removeAt(i)
                        adapterSubCategorySelected!!.notifyDataSetChanged()
                        break
                    }
                }
                if (listSubCategorySelected.size == 0) {
                    if (requireView().rlSelectedCategory != null) {
                        requireView().rlSelectedCategory.setVisibility(View.GONE)
                    }
                }
                categorySelected.remove(categoryModel)
            }
        }
    }
    // Turns the place's stored categories into selected chips, using dataKey_id and dataKey_name.
    // They are added to categorySelected too, so they are submitted again unless the user removes
    // them.
    private fun setCategoryPlace(){
        if(placeModel?.categories!=null){
            if(placeModel!!.categories!!.size>0){
                requireView().rlSelectedCategory.setVisibility(View.VISIBLE)
            }

            for (i in 0 until placeModel!!.categories!!.size) {
                val categoryModel = CategoryModel()
                categoryModel.id = placeModel!!.categories!!.get(i).dataKey_id
                categoryModel.name = placeModel!!.categories!!.get(i).dataKey_name
                categoryModel.level = "4"
                listSubCategorySelected.add(SelectedCategoryItem(categoryModel))
                categorySelected.add(categoryModel)
            }

        }
        if (adapterSubCategorySelected != null) {
            adapterSubCategorySelected!!.notifyDataSetChanged()
        } else {
            if (requireView().recyclerViewSubCategory != null) {
                adapterSubCategorySelected = RecyclerViewDataItemAdapter.initializeGridRecyclerView(requireView().recyclerViewSubCategorySelected, 3, listSubCategorySelected)
            }
        }

    }

    // Reply to the edit request: the screen is popped off the back stack, and the server's text is
    // shown as a toast.
    override fun getResponse(response: String) {
        Beeyab.fragmentManagerV4.popBackStack()

        Toast.makeText(Beeyab.context, response, Toast.LENGTH_SHORT).show()
    }

    // The other media removal callback. It removes the item and its model from both lists, then
    // rebinds the whole list.
    override fun setMediaItem(mediaItem: MediaItem) {
        listItemMedia.remove(mediaItem)
        listMedia.remove(mediaItem.uploadMediaModel)
        if (adapterUploadMedia != null) {
            adapterUploadMedia!!.notifyDataSetChanged()
        }
    }
}
