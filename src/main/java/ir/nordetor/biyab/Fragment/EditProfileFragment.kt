/*
 * Edits the stored user's profile: name, family, sex, birth year, province and city, favourite
 * sub-categories and avatar. The "checkTitle" argument decides the title, the back button and
 * which lists load. Provinces, cities, categories and sub-categories arrive through callbacks from
 * CitiesSelection and CategorySelection and fill spinners and recycler views. Saving sends the
 * profile update first, then, on its "ok" response, the location update; the second "ok" writes
 * the user to shared preferences and either opens MainActivity or pops back. Observers and retries
 * follow the lifecycle: paused in onPause, resumed in onResume, removed and disabled in
 * onDestroyView.
 */
package ir.nordetor.biyab.Fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Toast

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar
import com.peldenia.tiro.UiHelper.CitiesSelection
import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.DataItem.DataItemBase
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import de.hdodenhof.circleimageview.CircleImageView

import ir.nordetor.biyab.Activity.MainActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Common.Tags
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Helper.LazyLoaderHelper
import ir.nordetor.biyab.ListItem.Category.CategoryItem
import ir.nordetor.biyab.ListItem.Category.MainCategoryItem
import ir.nordetor.biyab.ListItem.Category.SelectedCategoryItem
import ir.nordetor.biyab.Model.CategoryModel
import ir.nordetor.biyab.Model.FavoritModel
import ir.nordetor.biyab.Model.ProvincesModel
import ir.nordetor.biyab.Model.UserModel
import ir.nordetor.biyab.Observer.CategorySelectionObserver
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.CategorySelection
import ir.nordetor.biyab.UiWebServiceHelper.RequestUser

import java.io.File
import java.io.IOException
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_edit_profile.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Each implemented interface is the callback side of one helper this fragment registers with:
 * dates, cities, categories, user requests, the EDIT_PROFILE_TAG integer channel and category item
 * clicks.
 */
class EditProfileFragment : ViewContainerFragment(), DatePickerDialog.OnDateSetListener, CitiesSelection.CitySelectionInterface, CategorySelection.GetCategoryAndSubCategory, RequestUser.UpdateLocation, IntObserver.IntDataObserver, CategorySelectionObserver.SelectCategoryObserver {
    /**
     * Receives EDIT_PROFILE_TAG broadcasts, including the 1 and 2 this fragment itself sends, and
     * ignores them.
     */
    override fun onDataChanged(intData: Int) {

    }

    private var loadingDialog: Dialog? = null
    /**
     * Each adapter is created the first time its list has data and only notified after that, so
     * the list objects it wraps must stay the same instances.
     */
    private var adapterCategory: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var adapterSubCategory: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var adapterSubCategorySelected: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    /**
     * Created on demand by whichever of the two category loaders runs first, and shared by both.
     */
    private var categorySelection: CategorySelection? = null
    /**
     * Stays 0 until provinces and categories have been requested once, so initilize and onPageShow
     * do not request them twice for one fragment instance.
     */
    private var checkLoad = 0
    /**
     * 0 means the next "ok" in getResponse answers the profile update; 1 means it answers the
     * location update.
     */
    private var checkUpdatedInfo = 0
    var citySelectionUiHelper: CitiesSelection? = null
    /**
     * Uri of the last cropped picture; copied into DataHolder.uriImage when the upload answers or
     * the edit finishes.
     */
    private var uriPic: Uri? = null
    private val listCategory = mutableListOf<CategoryItem>()
    /**
     * Backs the sub-category row and is cleared each time a main category is picked, before the
     * next one's pages load.
     */
    private val listSubCategory = mutableListOf<CategoryItem>()
    /**
     * Backs the grid of chosen favourites; sendRequest builds the id string and
     * DataHolder.favoritCategoryyUser from it.
     */
    private val listSubCategorySelected = mutableListOf<SelectedCategoryItem>()
    /**
     * Models already chosen, used by onItemSelected to reject a second pick of the same id or
     * dataKey_id.
     */
    private var categorySelected = mutableListOf<CategoryModel>()
    var contentView: View? = null
    var bundle = Bundle()
    /**
     * Two lazy loaders keep separate paging state for the main category row and the sub-category
     * row.
     */
    private val lazyLoaderHelper = LazyLoaderHelper()
    private val lazyLoaderHelperSubCategory = LazyLoaderHelper()
    /**
     * Compared with the newly picked province in the spinner listener, so picking the current
     * province again does not reload cities.
     */
    var idProvinces = ""
    /**
     * While this is 1, fillProvince ignores incoming province lists.
     */
    private var checkProvinces = 0
    private var nameProvinces: String = ""
    /**
     * The only location value sent to the server by updateLocation; stays "" until a city list has
     * loaded.
     */
    var idCities = ""
    private var nameCities: String = ""
    private var favoritCategory: String = ""
    /**
     * "1" for radioMan and "2" for radioWoman; "" blocks saving.
     */
    private var jensiat: String = ""
    /**
     * Text of the chosen birth-year entry; the empty first entry leaves it "", which blocks
     * saving.
     */
    private var birthdate: String = ""
    val listProvinces = mutableListOf<ProvincesModel>()
    val listCities = mutableListOf<ProvincesModel>()
    /**
     * Holds the single multipart part built for the latest picked image.
     */
    private var listImageFile = mutableListOf<MultipartBody.Part>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_edit_profile, container, false)
        // arguments!! throws when the fragment is created without arguments, so callers must
        // always pass at least "checkTitle".
        bundle = arguments!!
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // RequestUser is shared through DataHolder and created here when absent; registering
        // before initilize makes sure responses to requests started there reach this fragment.
        if (DataHolder.requestUser == null) {
            DataHolder.requestUser = RequestUser()
        }
        DataHolder.requestUser?.addObserver(this)
        IntObserver.getInstance(Tags.EDIT_PROFILE_TAG).addObserver(this)
        CategorySelectionObserver.getInstance().addObserver(this)
        initilize()
        onClick()
        // setCategoryPlace dereferences the stored user with !!, so it runs only when one exists.
        if (BiyabSharedPreferencesHelper(context).userModel != null) {
            setCategoryPlace()
        }
    }

    private fun initilize() {
        txtCategory!!.text = context!!.resources.getString(R.string.favorite)
        // checkTitle "1" is the contact-info step with no back button; it loads birth years here.
        // "2" is a normal edit, and its first visit loads provinces, categories and birth years.
        // Any other value shows an error toast and loads none of them.
        if (bundle.getString("checkTitle") == "1") {
            txtTitle!!.text = context!!.resources.getString(R.string.info_contact)
            rlBack!!.visibility = GONE
            fillBirthdate()
        } else if (bundle.getString("checkTitle") == "2") {
            txtTitle!!.text = context!!.resources.getString(R.string.edit_profile)
            rlBack!!.visibility = VISIBLE
            if (checkLoad == 0) {
                getDataProvinces()
                getDataCategoryFavorite()
                fillBirthdate()
                checkLoad = 1
            }
            setInfoUser()
        } else {
            txtTitle!!.text = context!!.resources.getString(R.string.edit_profile)
            rlBack!!.visibility = VISIBLE
            setInfoUser()
            Toast.makeText(context,context!!.resources.getString(R.string.error_no_register),Toast.LENGTH_SHORT).show()
        }
    }

    private fun setInfoUser() {
        // Name and family are filled only when "name family" differs from the guest-user string; a
        // guest therefore sees empty fields and must type both before saving.
        if (BiyabSharedPreferencesHelper(context).userModel?.name?.plus(" ")
                ?.plus(BiyabSharedPreferencesHelper(context).userModel?.family) != context!!.resources.getString(
                R.string.gusted_user
            )
        ) {
            txtName!!.setText(BiyabSharedPreferencesHelper(context).userModel?.name)
            txtFamily!!.setText(BiyabSharedPreferencesHelper(context).userModel?.family)
        }

        // A sex_id other than "1" or "2" leaves jensiat empty and both radios unchecked, so saving
        // asks for a choice.
        if (BiyabSharedPreferencesHelper(context).userModel?.sex_id != "") {
            when {
                BiyabSharedPreferencesHelper(context).userModel?.sex_id == "1" -> {
                    jensiat = "1"
                    radioMan!!.isChecked = true
                }
                BiyabSharedPreferencesHelper(context).userModel?.sex_id == "2" -> {
                    jensiat = "2"
                    radioWoman!!.isChecked = true
                }
            }
        }
        // The avatar is loaded only when a stored user has a non-empty url, with R.drawable.user
        // as placeholder.
        if (!BiyabSharedPreferencesHelper(context).userModel?.avatar?.url.isNullOrEmpty()) {
            BiyabUtils.loadCircleImage(
                circleImageView,
                BiyabSharedPreferencesHelper(context).userModel!!.avatar!!.url, R.drawable.user
            )
        }
    }

    private fun onClick() {
        // Back goes through the shared fragment manager rather than this fragment's own.
        rlBack!!.setOnClickListener { Beeyab.fragmentManagerV4.popBackStack() }
        fabOk!!.setOnClickListener { sendRequest() }
        // Opens the crop screen; the picked image comes back through onActivityResult.
        rlChangePhoto!!.setOnClickListener {
            selectedPicFromCamedra()
            closeKeyboard()
        }
        radioMan!!.setOnClickListener {
            jensiat = "1"
            closeKeyboard()
        }
        radioWoman!!.setOnClickListener {
            jensiat = "2"
            closeKeyboard()
        }
        spinnerBirthdate!!.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, l: Long) {
                // Position 0 is the empty entry added by fillBirthdate, giving birthdate "" and a
                // rejected save.
                birthdate = spinnerBirthdate.getItemAtPosition(position).toString()
                closeKeyboard()
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                closeKeyboard()
            }
        }
        layout!!.setOnClickListener { closeKeyboard() }
    }

    private fun closeKeyboard() {
        // Hides the keyboard for both text fields, since either one may be focused.
        val imm =
            Beeyab.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(txtName!!.windowToken, 0)
        imm.hideSoftInputFromWindow(txtFamily!!.windowToken, 0)
    }

    private fun sendRequest() {
        // Checks run in order name, family, sex, birth year; the first failure shows its error and
        // stops without sending anything.
        if (txtName!!.text.isEmpty()) {
            txtName!!.error = context!!.resources.getString(R.string.error_name)
            return
        }
        if (txtFamily!!.text.isEmpty()) {
            txtFamily!!.error = context!!.resources.getString(R.string.error_family)
            return
        }

        if (jensiat.equals("")) {
            Toast.makeText(
                Beeyab.context,
                Beeyab.context
                    .getString(R.string.error_jensiat), Toast.LENGTH_SHORT
            )
                .show()
            return
        }
        if (birthdate.equals("")) {
            Toast.makeText(
                Beeyab.context,
                Beeyab.context
                    .getString(R.string.error_birthdate), Toast.LENGTH_SHORT
            )
                .show()
            return
        }
        // DataHolder.favoritCategoryyUser is rebuilt from scratch from the selected grid on every
        // save attempt that passes validation.
        DataHolder.favoritCategoryyUser.clear()
        favoritCategory = ""
        for (i in listSubCategorySelected.indices) {
            var favoritModel = FavoritModel()
            favoritModel.dataKey_id = listSubCategorySelected[i].categoryModel.id
            favoritModel.dataKey_name = listSubCategorySelected[i].categoryModel.name
            DataHolder.favoritCategoryyUser.add(favoritModel)
            // Ids are joined with commas and no trailing comma; for example, ids 12, 7 and 30 give
            // "12,7,30", a single id gives "12", and no selection gives "".
            if (i != listSubCategorySelected.size - 1)
                favoritCategory += listSubCategorySelected[i].categoryModel.id + ","
            else
                favoritCategory += listSubCategorySelected[i].categoryModel.id
        }
        // Each save starts the chain again with the profile step.
        checkUpdatedInfo = 0
        // The server answer arrives in getResponse, which continues with the location step.
        DataHolder.requestUser?.sendRequestUpdateProfile(
            txtName!!.text.toString(),
            txtFamily!!.text.toString(),
            jensiat,
            birthdate,
            favoritCategory
        )
    }

    private fun updateLocation() {
        // Sends only the city id; if the city list has not loaded it sends "".
        DataHolder.requestUser?.sendRequestUpdateLocation(idCities)
    }

    /**
     * Drives the two-step save. A non-"ok" answer at either step only shows its description; the
     * flag keeps its value until the next sendRequest resets it.
     */
    override fun getResponse(response: ServiceHelper.GetStringResult) {
        if (response.state == "ok") {
            if (checkUpdatedInfo == 0) {
                // sendRequest resets this flag, so the next "ok" of this save answers the
                // location update.
                checkUpdatedInfo = 1
                updateLocation()
            } else {
                // The stored user gets the spinners' province and city, and the login flag is set
                // to "0".
                updateUserModel()
                BiyabSharedPreferencesHelper(context).setIsLoggin("0")
                // In the contact-info step the whole activity is replaced by MainActivity with a
                // slide animation; otherwise listeners on EDIT_PROFILE_TAG are told 1 and this
                // fragment pops.
                if (bundle.getString("checkTitle") == "1") {
                    val intent = Intent(Beeyab.currentActivity, MainActivity::class.java)
                    Beeyab.currentActivity.startActivity(intent)
                    Beeyab.currentActivity.finish()
                    Beeyab.currentActivity
                        .overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                } else {
                    IntObserver.getInstance(Tags.EDIT_PROFILE_TAG).informObservers(1)
                    DataHolder.uriImage = uriPic
                    Beeyab.fragmentManagerV4.popBackStack()
                }
            }
        } else Toast.makeText(context, response.description, Toast.LENGTH_SHORT).show()
    }

    /**
     * Answers the avatar upload started in setSelectImage. The description is shown whatever the
     * result, and the returned file_url is written into the stored user's avatar, which must
     * already exist because of the !!. Listeners on EDIT_PROFILE_TAG are then told 2.
     */
    override fun getResponseUpdateImageProfile(response: ServiceHelper.RegisterUser) {
        Toast.makeText(context, response.description, Toast.LENGTH_SHORT).show()
        DataHolder.uriImage = uriPic
        var user = BiyabSharedPreferencesHelper(context).userModel!!
        user.avatar!!.url = response.data.file_url
        BiyabSharedPreferencesHelper(context).setUser(user)
        IntObserver.getInstance(Tags.EDIT_PROFILE_TAG).informObservers(2)
    }

    /**
     * Calling this starts category loading.
     */
    private fun getDataCategoryFavorite() {
        if (categorySelection == null) {
            categorySelection = CategorySelection()
        }
        if (categorySelection != null)
            categorySelection?.addObserver(this)

        // The loader calls the lambda with each page number; results come back through
        // fillCategory, and a null list ends paging.
        lazyLoaderHelper.initAndStart(false, recyclerViewFavorit) { page ->
            categorySelection!!.loadCategory(page.toString())
        }
    }

    /**
     * Pages the sub-category list with its own lazy loader, so the main categories keep theirs.
     */
    private fun getDataSubCategory(idCategory: String) {
        // Each call restarts the sub-category loader bound to the new idCategory; the caller
        // clears listSubCategory first so pages of different categories do not mix.
        if (categorySelection == null) {
            categorySelection = CategorySelection()
        }
        if (categorySelection != null)
            categorySelection?.addObserver(this)
        if (recyclerViewSubCategory != null) {
            lazyLoaderHelperSubCategory.initAndStart(false, recyclerViewSubCategory) { page ->
                categorySelection!!.loadSubCategory(page.toString(), idCategory)
            }
        }
    }

    /**
     * Callback from CategorySelection for a page of main categories.
     */
    override fun fillCategory(listCategory: List<CategoryModel>?) {
        setDataCategoryFavorite(listCategory)
    }

    /**
     * Callback from CategorySelection for a page of sub-categories.
     */
    override fun fillSubCategory(listSubCategory: List<CategoryModel>?) {
        setSubCategory(listSubCategory)
    }

    private fun setSubCategory(list: List<CategoryModel>?) {
        // A null list means there are no more pages, so paging stops and the shown list is kept.
        if (list == null) {
            lazyLoaderHelperSubCategory.finishedLazyLoading()
            return
        }

        lazyLoaderHelperSubCategory.serviceLoaded()

        for (i in list.indices) {
            // Copies each item into a fresh model tagged level "4"; onItemSelected treats any
            // level other than "3" as a favourite to add.
            var categoryModel = CategoryModel()
            categoryModel.id = list[i].id
            categoryModel.name = list[i].name
            categoryModel.level = "4"
            categoryModel.url = list[i].url
            listSubCategory.add(MainCategoryItem(categoryModel))
        }

        // The adapter is created only if the row's view exists; otherwise the items wait in the
        // list until a later page finds the view.
        if (adapterSubCategory != null) {
            adapterSubCategory?.notifyDataSetChanged()
        } else if (recyclerViewSubCategory != null)
            adapterSubCategory = RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(
                recyclerViewSubCategory!!,
                listSubCategory
            )
    }

    private fun setDataCategoryFavorite(list: List<CategoryModel>?) {
        if (list == null) {
            lazyLoaderHelper.finishedLazyLoading()
            return
        }

        for (i in list.indices) {
            var categoryModel = CategoryModel()
            categoryModel.id = list[i].id
            categoryModel.name = list[i].name
            // Level "3" marks a main category; tapping one loads its sub-categories instead of
            // selecting it.
            categoryModel.level = "3"
            categoryModel.url = list[i].url
            listCategory.add(MainCategoryItem(categoryModel))
        }

        if (adapterCategory != null) {
            adapterCategory?.notifyDataSetChanged()
        } else
            adapterCategory = RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(
                recyclerViewFavorit!!,
                listCategory
            )
        lazyLoaderHelper.serviceLoaded()
    }

    /**
     * Calling this starts province loading, the same way getDataCategoryFavorite starts
     * category loading.
     */
    private fun getDataProvinces() {
        // Province results come back through fillProvince and city results through fillCities.
        if (citySelectionUiHelper == null) {
            citySelectionUiHelper = CitiesSelection()
        }
        if (citySelectionUiHelper != null)
            citySelectionUiHelper?.addObserver(this)
        citySelectionUiHelper?.loadProvinces()
    }

    override fun fillProvince(provinceList: List<ProvincesModel>) {
        if (checkProvinces == 1) return

        // The list is replaced in place because the spinner listener below indexes it by position.
        listProvinces.clear()
        listProvinces.addAll(provinceList)

        setDataProvinces()

        // setDataProvinces already sets idProvinces to the province it selects, so its own
        // setSelection does not pass the id check here; a city load for it is requested explicitly
        // there.
        spinnerProvinces!!.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, l: Long) {
                if (listProvinces != null)
                    if (listProvinces[position].province_id != idProvinces) {
                        idProvinces = listProvinces[position].province_id
                        nameProvinces = listProvinces[position].province_name
                        // Clears the old city list and city while the new province's cities load.
                        spinnerCities!!.adapter = null
                        idCities = ""
                        nameCities = ""
                        citySelectionUiHelper?.provinceSelected(idProvinces)
                    }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {}
        }
    }

    override fun fillCities(cityList: List<ProvincesModel>) {
        // Replaced in place because the listener below indexes listCities by spinner position.
        listCities.clear()
        listCities.addAll(cityList)
        setDataCities()

        spinnerCities!!.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, l: Long) {
                if (listCities != null) {
                    // A user's pick overwrites the default first city chosen in setDataCities.
                    idCities = listCities[position].city_id
                    nameCities = listCities[position].city_name
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {}
        }
    }

    private fun setDataProvinces() {
        // Names are gathered on a background thread; the adapter is built on the UI thread only
        // while the view still exists.
        val list = mutableListOf<String>()
        var positionMe = 0
        doAsync {
            for (i in listProvinces.indices) {
                // The first province is the default; a later match with the stored user's
                // province_id overrides it. For example, a match at index 5 gives position 5 and
                // that province's id and name.
                if (i == 0) {
                    idProvinces = listProvinces[i].province_id
                    nameProvinces = listProvinces[i].province_name
                }
                if (BiyabSharedPreferencesHelper(context).userModel?.province_id != null && listProvinces[i].province_id == BiyabSharedPreferencesHelper(
                        context
                    ).userModel?.province_id
                ) {
                    positionMe = i
                    idProvinces = listProvinces[i].province_id
                    nameProvinces = listProvinces[i].province_name
                }
                list.add(listProvinces[i].province_name)
            }
            uiThread {
                if (contentView != null) {
                    val adapter: ArrayAdapter<String> = ArrayAdapter<String>(
                        requireContext(),
                        android.R.layout.simple_spinner_item, list
                    )

                    spinnerProvinces?.adapter = adapter
                    spinnerProvinces?.setSelection(positionMe)
                    // Asks for the cities of the chosen province, which arrive in fillCities.
                    citySelectionUiHelper?.provinceSelected(idProvinces)
                }
            }
        }
    }

    private fun setDataCities() {
        val list = mutableListOf<String>()
        var positionMe = 0
        doAsync {
            for (i in listCities.indices) {
                // Defaults to the first city. Only positionMe tracks the user's own city, so
                // idCities and nameCities follow it only through the spinner listener set in
                // fillCities.
                if (i == 0) {
                    idCities = listCities[i].city_id
                    nameCities = listCities[i].city_name
                }
                if (BiyabSharedPreferencesHelper(context).userModel?.city_id != null && listCities[i].city_id == BiyabSharedPreferencesHelper(
                        context
                    ).userModel?.city_id
                ) {
                    positionMe = i
                }
                list.add(listCities[i].city_name)
            }
            uiThread {
                // The adapter is set only while the view exists; the selection then moves to the
                // user's own city when one matched.
                if (contentView != null) {
                    val adapter: ArrayAdapter<String> = ArrayAdapter<String>(
                        requireContext(),
                        android.R.layout.simple_spinner_item, list
                    )

                    spinnerCities?.adapter = adapter
                    spinnerCities?.setSelection(positionMe)
                }
            }
        }

    }

    private fun fillBirthdate() {
        // The spinner holds "" followed by the years 1340 to 1399, 61 entries in all.
        val list = mutableListOf<String>()
        list.add("")
        // j counts from 0 for 1340, so the year 1375 gives j = 35 and, after the shift below,
        // spinner position 36.
        var positionMe = -1
        var j = 0
        doAsync {
            for (i in 1340..1399) {
                list.add(i.toString())
                // The stored year is looked up only outside the contact-info step.
                if (bundle.getString("checkTitle") != "1") {
                    // Two sources can match: the stored user's birth_year and a separately stored
                    // birthdate. When both are set, whichever year comes later in the loop wins.
                    if (BiyabSharedPreferencesHelper(context).userModel!!.birth_year != null && BiyabSharedPreferencesHelper(
                            context
                        ).userModel!!.birth_year != "" && i == BiyabSharedPreferencesHelper(
                            context
                        ).userModel!!.birth_year.toInt()
                    )
                        positionMe = j
                    if (BiyabSharedPreferencesHelper(Beeyab.context).birthdate != "" && i == BiyabSharedPreferencesHelper(
                            context
                        ).birthdate.toInt()
                    ) {
                        positionMe = j
                    }
                }
                j++
            }
            uiThread {
                if (contentView != null) {
                    val adapter: ArrayAdapter<String> = ArrayAdapter<String>(
                        requireContext(),
                        android.R.layout.simple_spinner_item, list
                    )

                    spinnerBirthdate?.adapter = adapter
                    // The first spinner entry is empty, so year positions are shifted by one; with no
                    // stored year (-1) the empty entry is selected
                    spinnerBirthdate?.setSelection(positionMe + 1)
                }
            }
        }
    }

    private fun selectedPicFromCamedra() {
        // Starts the crop screen with an oval, fixed-ratio frame; passing this fragment routes its
        // result to onActivityResult here.
        CropImage.activity()
            .setGuidelines(CropImageView.Guidelines.ON)
            .setCropShape(CropImageView.CropShape.OVAL)
            .setFixAspectRatio(true)
            .start(Beeyab.currentActivity, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed crops are ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val result = CropImage.getActivityResult(data)
            setSelectImage(result)
        }
    }

    @SuppressLint("CheckResult")
    fun setSelectImage(data: CropImage.ActivityResult) {
        // Starts the upload at once, with its answer going to getResponseUpdateImageProfile, and
        // shows the cropped bitmap in the avatar before the server replies. An IOException while
        // reading the bitmap is only printed.
        uriPic = data.uri
        listImageFile.clear()
        listImageFile.add(getFilePart(File(BiyabUtils.getPath(Beeyab.currentActivity, uriPic!!)), "",null))
        DataHolder.requestUser!!.sendRequestUpdateProfileImage(File(BiyabUtils.getPath(Beeyab.currentActivity, uriPic!!)))
        try {
            val bitmap = MediaStore.Images.Media.getBitmap(
                Beeyab.context.contentResolver,
                data.uri
            )
            contentView!!.findViewById<CircleImageView>(R.id.circleImageView).setImageBitmap(BiyabUtils.getCroppedBitmap(bitmap))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Wraps the file as a multipart/form-data part under the given field name, carrying the file's
     * own name.
     */
    private fun getFilePart(
        file: File,
        name: String,
        uploadListener: View?
    ): MultipartBody.Part {
        var requestBody: RequestBody? = null
        if (uploadListener == null) {
            requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        }
        return MultipartBody.Part.createFormData(name, file.name, requestBody!!)
    }

    /**
     * Opens a Persian-calendar date picker set to today; the pick is delivered to onDateSet.
     */
    fun persionDate() {
        val now = PersianCalendar()
        val datePickerDialog = DatePickerDialog.newInstance(
             this,
            now.persianYear,
            now.persianMonth,
            now.persianDay
        )
        datePickerDialog.show(Beeyab.currentActivity.fragmentManager, "Datepickerdialog")
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        Locale("en_US")
    }

    override fun onDestroyView() {
        // Removes this fragment from every observer it joined and disables retries, so later
        // responses do not reach a destroyed view.
        super.onDestroyView()
        categorySelection?.removeObserver(this)
        citySelectionUiHelper?.removeObserver(this)
        DataHolder.requestUser?.removeObserver(this)
        IntObserver.getInstance(Tags.EDIT_PROFILE_TAG).removeObserver(this)
        CategorySelectionObserver.getInstance().removeObserver(this)

        categorySelection?.disableRetry()
        citySelectionUiHelper?.disableRetry()
        DataHolder.requestUser?.disableRetry()
    }

    override fun onPause() {
        // Retries pause while the fragment is not visible and resume in onResume.
        super.onPause()
        citySelectionUiHelper?.pauseRetry()
        categorySelection?.pauseRetry()
        DataHolder.requestUser.pauseRetry()
    }

    override fun onResume() {
        super.onResume()
        citySelectionUiHelper?.resumeRetry()
        categorySelection?.resumeRetry()
        DataHolder.requestUser.resumeRetry()
    }

    /**
     * Starts the province and category loads the first time the page is shown, unless initilize
     * already did.
     */
    override fun onPageShow() {
        if (checkLoad == 0) {
            getDataProvinces()
            getDataCategoryFavorite()
        }
        checkLoad = 1
    }


    /**
     * Writes a new UserModel copied from the stored one. Province and city ids and names are
     * replaced with the spinners' current values.
     */
    private fun updateUserModel() {
        val biyabSharedPreferencesHelper = BiyabSharedPreferencesHelper(context)
        val updatedUser = UserModel()
        // Requires a stored user, because every copied field is read through !!.
        updatedUser.is_new = biyabSharedPreferencesHelper.userModel!!.is_new
        updatedUser.name = biyabSharedPreferencesHelper.userModel!!.name
        updatedUser.family = biyabSharedPreferencesHelper.userModel!!.family
        updatedUser.mobile = biyabSharedPreferencesHelper.userModel!!.mobile
        updatedUser.favorite_categories =
            biyabSharedPreferencesHelper.userModel!!.favorite_categories
        updatedUser.birth_year =
            biyabSharedPreferencesHelper.userModel!!.birth_year
        updatedUser.user_code =
            biyabSharedPreferencesHelper.userModel!!.user_code
        updatedUser.sex_id = biyabSharedPreferencesHelper.userModel!!.sex_id
        updatedUser.province_id = idProvinces
        updatedUser.province_name = nameProvinces
        updatedUser.avatar = biyabSharedPreferencesHelper.userModel!!.avatar
        updatedUser.city_id = idCities
        updatedUser.city_name = nameCities
        updatedUser.access = biyabSharedPreferencesHelper.userModel!!.access
        updatedUser.access_token =
            biyabSharedPreferencesHelper.userModel!!.access_token
        updatedUser.expire_in =
            biyabSharedPreferencesHelper.userModel!!.expire_in
        biyabSharedPreferencesHelper.setUser(updatedUser)
    }

    /**
     * Picking a main category (level "3") shows its name and reloads the sub-category row. Any
     * other level is added to the favourites unless an existing pick matches its id or dataKey_id;
     * for example, a stored favourite rebuilt with id equal to its dataKey_id blocks re-adding the
     * same sub-category.
     */
    override fun onItemSelected(categoryModel: CategoryModel) {
        if (categoryModel.level != "3") {
            var check = false
            for (i in categorySelected.indices) {
                if (categoryModel.id.equals(categorySelected[i].id) || categoryModel.id.equals(
                        categorySelected[i].dataKey_id
                    )
                ) {
                    check = true
                    break
                }
            }
            if (!check && !categorySelected.contains(categoryModel)) {
                categorySelected.add(categoryModel)
                addCategorySelected(categoryModel)
            }
        } else {
            if (txtSubCategory != null)
                txtSubCategory!!.text = categoryModel.name
            listSubCategory.clear()
            getDataSubCategory(categoryModel.id)
        }
    }

    override fun onItemRemoved(categoryModel: CategoryModel) {
        // Level "3" removals change nothing; level "-1" removes the first selected item whose id
        // or dataKey_id matches.
        if (categoryModel.level == "3") {

        } else if (categoryModel.level == "-1") {
            for (i in listSubCategorySelected.indices) {
                if (listSubCategorySelected[i].categoryModel.id == categoryModel.id || listSubCategorySelected[i].categoryModel.dataKey_id == categoryModel.id) {
                    listSubCategorySelected.removeAt(i)
                    adapterSubCategorySelected!!.notifyDataSetChanged()
                    break
                }
            }
            // The favourites panel is hidden once the last selected item is gone.
            if (listSubCategorySelected.size == 0) {
                if (rlSelectedCategory != null)
                    rlSelectedCategory.visibility = GONE
            }
            categorySelected.remove(categoryModel)
        }
    }

    /**
     * Shows the favourites panel and appends one item; the three-column grid adapter is created on
     * first use, and only when the sub-category view exists.
     */
    private fun addCategorySelected(categoryModel: CategoryModel) {
        if (rlSelectedCategory != null)
            rlSelectedCategory!!.visibility = VISIBLE
        listSubCategorySelected.add(SelectedCategoryItem(categoryModel))

        if (adapterSubCategorySelected != null)
            adapterSubCategorySelected?.notifyDataSetChanged()
        else if (recyclerViewSubCategory != null) {
            adapterSubCategorySelected =
                RecyclerViewDataItemAdapter.initializeGridRecyclerView(
                    recyclerViewSubCategorySelected,
                    3,
                    listSubCategorySelected
                )
        }
    }

    /**
     * Rebuilds the selected favourites from the stored user, using dataKey_id as id and level "4",
     * and records them in categorySelected so they cannot be picked twice.
     */
    private fun setCategoryPlace() {
        val userModel = BiyabSharedPreferencesHelper(context).userModel!!
        val favoriteCategories = userModel.favorite_categories
        if (favoriteCategories != null) {
            if (favoriteCategories.size > 0) {
                if (rlSelectedCategory != null)
                    rlSelectedCategory!!.visibility = VISIBLE
            }
            for (i in 0 until favoriteCategories.size) {
                var categoryModel = CategoryModel()
                categoryModel.id = favoriteCategories[i].dataKey_id
                categoryModel.name = favoriteCategories[i].dataKey_name
                categoryModel.level = "4"
                listSubCategorySelected.add(SelectedCategoryItem(categoryModel))
                categorySelected.add(categoryModel)
            }
        }

        if (adapterSubCategorySelected != null) {
            adapterSubCategorySelected?.notifyDataSetChanged()
        } else if (recyclerViewSubCategory != null && listSubCategorySelected.size > 0) {
            adapterSubCategorySelected =
                RecyclerViewDataItemAdapter.initializeGridRecyclerView(
                    recyclerViewSubCategorySelected,
                    3,
                    listSubCategorySelected
                )
        }
    }

}
