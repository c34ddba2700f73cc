/*
 * Shows a profile form for name, family, sex, birth year, province, city, favourite categories and
 * avatar, prefilled from the user model stored in BiyabSharedPreferencesHelper, and submits it
 * through the shared DataHolder.requestUser. onViewCreated registers this fragment with the
 * request, observer and activity-result sources, then initilize picks the title, back button and
 * loading by the "checkTitle" argument. Province lists arrive in fillProvince and cities in
 * fillCities, and category pages arrive through fillCategory and fillSubCategory. Picking a level
 * "3" category loads its subcategories, and picking any other level adds it to the selected grid.
 * A submit sends the profile, then the location, and only after both succeed rewrites the stored
 * user and leaves the screen.
 */
package ir.nordetor.biyab.Fragment.Login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar
import com.peldenia.tiro.UiHelper.CitiesSelection
import com.talrafen.commontools.Activities.BaseActivity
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

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The implemented interfaces are the callback routes: dates from the picker, provinces and cities
 * from CitiesSelection, category pages from CategorySelection, request answers from RequestUser,
 * and EDIT_PROFILE_TAG and category selection events from the two observers.
 */
class RegisterUserFragment : ViewContainerFragment(), DatePickerDialog.OnDateSetListener, CitiesSelection.CitySelectionInterface, CategorySelection.GetCategoryAndSubCategory, RequestUser.UpdateLocation, IntObserver.IntDataObserver, CategorySelectionObserver.SelectCategoryObserver {
    private var contentView: View? = null
    /**
     * Uri of the last cropped image, set in setSelectImage before the upload is sent.
     */
    private var uriPic: Uri? = null

    /**
     * Backs recyclerViewFavorit and grows page by page as setDataCategoryFavorite appends each
     * loaded page.
     */
    private val listCategory: MutableList<CategoryItem> = ArrayList()
    /**
     * Backs recyclerViewSubCategory and is cleared whenever a new level "3" category is picked, so
     * the next pages replace the old ones.
     */
    private val listSubCategory: MutableList<CategoryItem> = ArrayList()
    /**
     * Chosen categories shown in the grid; sendRequest builds the favourite id string from this
     * list in its order.
     */
    private val listSubCategorySelected: MutableList<SelectedCategoryItem> = ArrayList()

    /**
     * Each adapter is created on the first data that arrives for its list and wraps that same list
     * instance, so later changes only need notifyDataSetChanged.
     */
    private var adapterCategory: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var adapterSubCategory: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var adapterSubCategorySelected: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var categorySelection: CategorySelection? = null

    /**
     * Holds the same models as listSubCategorySelected and is used by onItemSelected to refuse
     * duplicates.
     */
    private var categorySelected = ArrayList<CategoryModel>()

    /**
     * Replaced by the fragment arguments in onViewCreated; its "checkTitle" value chooses the
     * screen mode.
     */
    var bundle: Bundle = Bundle()
    /**
     * 0 until provinces and favourite categories have been requested; both initilize (mode "2")
     * and onPageShow set it to 1, so the loads start once.
     */
    private var checkLoad = 0
    /**
     * While this is 1, fillProvince ignores incoming province lists.
     */
    private var checkProvinces = 0
    /**
     * 0 while the profile update is awaited, 1 while the location update is awaited; getResponse
     * branches on it.
     */
    private var checkUpdatedInfo = 0
    var citySelectionUiHelper: CitiesSelection? = null


    /**
     * Two separate loaders so category and subcategory pages are counted and finished
     * independently.
     */
    private val lazyLoaderHelper = LazyLoaderHelper()
    private val lazyLoaderHelperSubCategory = LazyLoaderHelper()

    /**
     * Ids of the current spinner choices: setDataProvinces and setDataCities default them to the
     * first entry, the spinner listeners overwrite them, and updateUserModel stores them.
     */
    var idProvinces = ""
    private var nameProvinces = ""
    var idCities = ""
    private var nameCities = ""
    /**
     * Comma separated ids rebuilt on each sendRequest.
     */
    private var favoritCategory = ""
    /**
     * Empty until a sex is chosen, then "1" or "2"; an empty value blocks sendRequest.
     */
    private var jensiat = ""
    /**
     * Text of the chosen birth year spinner entry; the blank first entry leaves it "" and blocks
     * sendRequest.
     */
    private var birthdate = ""

    /**
     * The spinners index these lists by position, so each spinner adapter must be built from its
     * list in the same order, as setDataProvinces and setDataCities do.
     */
    val listProvinces: MutableList<ProvincesModel> = ArrayList()
    val listCities: MutableList<ProvincesModel> = ArrayList()

    /**
     * Holds the single multipart part of the last picked image; it is cleared on each pick.
     */
    private var listImageFile: MutableList<MultipartBody.Part> = ArrayList()

    override val viewRes: Int get() {
        return R.layout.fragment_edit_profile
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment must be created with arguments; without them this throws before any
        // listener is registered.
        bundle = arguments!!

        // The crop screen is started on Beeyab.currentActivity, so its result reaches the
        // activity; this bridge forwards it to this fragment's onActivityResult.
        Beeyab.currentActivity.onActivityResultListener = object : BaseActivity.OnActivityResultListener {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                this@RegisterUserFragment.onActivityResult(requestCode, resultCode, data)
            }
        }

        // The RequestUser is created once and kept in DataHolder, so a later instance of this
        // screen reuses it.
        if (DataHolder.requestUser == null) {
            DataHolder.requestUser = RequestUser()
        }

        // Registration happens before initilize and onClick, so no response to a request sent from
        // this screen can arrive unobserved.
        DataHolder.requestUser?.addObserver(this)
        IntObserver.getInstance(Tags.EDIT_PROFILE_TAG).addObserver(this)
        CategorySelectionObserver.getInstance().addObserver(this)

        initilize()
        onClick()
        // The birth year spinner is filled after a 300 ms delay; its UI step checks that the view
        // still exists.
        Beeyab.handler.postDelayed({ fillBirthdate() }, 300)

        // setCategoryPlace dereferences the stored user with !!, so it only runs when one is
        // stored.
        if (BiyabSharedPreferencesHelper(context).userModel != null) {
            setCategoryPlace()
        }
    }

    /**
     * Mode "1" shows the contact-info title, hides the back button and neither prefills nor loads
     * here, leaving loading to onPageShow. Mode "2" shows the back button, prefills, and schedules
     * the province and favourite loads once, 300 ms later. Any other value prefills like "2",
     * shows error_no_register as a toast, and also leaves loading to onPageShow.
     */
    private fun initilize() {
        val txtCategory = requireView().findViewById<AppCompatTextView>(R.id.txtCategory)
        txtCategory.text = context!!.resources.getString(R.string.favorite)

        if (bundle.getString("checkTitle") == "1") {
            val txtTitle = requireView().findViewById<AppCompatTextView>(R.id.txtTitle)
            txtTitle.text = context!!.resources.getString(R.string.info_contact)

            val layout = requireView().findViewById<RelativeLayout>(R.id.rlBack)
            layout.visibility = View.GONE


        } else if (bundle.getString("checkTitle") == "2") {
            val txtTitle = requireView().findViewById<AppCompatTextView>(R.id.txtTitle)
            txtTitle.text = context!!.resources.getString(R.string.edit_profile)

            val layout = requireView().findViewById<RelativeLayout>(R.id.rlBack)
            layout!!.visibility = View.VISIBLE

            if (checkLoad == 0) {
                Beeyab.handler.postDelayed({
                    getDataProvinces()
                    getDataCategoryFavorite()
                }, 300)
                checkLoad = 1
            }

            setInfoUser()


        } else {
            val txtTitle = requireView().findViewById<AppCompatTextView>(R.id.txtTitle)
            txtTitle.text = context!!.resources.getString(R.string.edit_profile)

            val layout = requireView().findViewById<RelativeLayout>(R.id.rlBack)
            layout!!.visibility = View.VISIBLE

            setInfoUser()

            Toast.makeText(context, context!!.resources.getString(R.string.error_no_register), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Nullable parts join as text, so with no stored model fullName is "null null"; the fields are
     * only filled when the joined name differs from the gusted_user string, which keeps a guest
     * name out of the form.
     */
    private fun setInfoUser() {
        val fullName = BiyabSharedPreferencesHelper(context).userModel?.name + " " + BiyabSharedPreferencesHelper(context).userModel?.family
        if (fullName != context!!.resources.getString(R.string.gusted_user)) {

            val txtName = requireView().findViewById<AutoCompleteTextView>(R.id.txtName)
            txtName.setText(BiyabSharedPreferencesHelper(context).userModel?.name)

            val txtFamily = requireView().findViewById<AutoCompleteTextView>(R.id.txtFamily)
            txtFamily.setText(BiyabSharedPreferencesHelper(context).userModel?.family)
        }

        // sex_id "1" checks the man button. Any other non-empty value checks the woman button.
        // jensiat follows the checked button.
        if (BiyabSharedPreferencesHelper(context).userModel?.sex_id != "") {
            if (BiyabSharedPreferencesHelper(context).userModel?.sex_id == "1") {
                jensiat = "1"
                val button = requireView().findViewById<RadioButton>(R.id.radioMan)
                button.isChecked = true
            } else {
                jensiat = "2"
                val button = requireView().findViewById<RadioButton>(R.id.radioWoman)
                button.isChecked = true
            }

        }

        // Loaded only when a stored user has a non-empty avatar url.
        if (!BiyabSharedPreferencesHelper(context).userModel?.avatar?.url.isNullOrEmpty()) {
            val lay = requireView().findViewById<CircleImageView>(R.id.circleImageView)
            BiyabUtils.loadCircleImage(lay, BiyabSharedPreferencesHelper(context).userModel!!.avatar!!.url, R.drawable.user)
        }
    }

    private fun onClick() {
        // The back row pops the shared fragment back stack, not this fragment's own manager.
        requireView().findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener { v -> Beeyab.fragmentManagerV4.popBackStack() }

        // The confirm button starts the validate-and-send chain in sendRequest.
        requireView().findViewById<RelativeLayout>(R.id.fabOk).setOnClickListener { v -> sendRequest() }

        requireView().findViewById<RelativeLayout>(R.id.rlChangePhoto).setOnClickListener { v ->
            closeKeyboard()
            // The keyboard is closed first so it does not cover the crop screen.
            selectedPicFromCamedra()
        }

        // These click handlers set jensiat, as setInfoUser does for the radio it pre-checks.
        requireView().findViewById<RadioButton>(R.id.radioMan).setOnClickListener { v ->
            closeKeyboard()
            jensiat = "1"
        }

        requireView().findViewById<RadioButton>(R.id.radioWoman).setOnClickListener { v ->
            closeKeyboard()
            jensiat = "2"
        }

        val spinner = requireView().findViewById<Spinner>(R.id.spinnerBirthdate)

        // The spinner also reports the position chosen by setSelection in fillBirthdate, so
        // birthdate follows a preselected year; position 0 is the blank entry and yields "".
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, id: Long) {
                birthdate = requireView().findViewById<Spinner>(R.id.spinnerBirthdate).getItemAtPosition(position).toString()
                closeKeyboard()
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                closeKeyboard()
            }
        }

        // A tap on the background layout hides the keyboard.
        requireView().findViewById<LinearLayout>(R.id.layout).setOnClickListener {
            closeKeyboard()
        }
    }

    /**
     * Hides the soft keyboard using the window token of each of the two text fields.
     */
    private fun closeKeyboard() {
        val imm = Beeyab.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val txtName = requireView().findViewById<AutoCompleteTextView>(R.id.txtName)
        imm.hideSoftInputFromWindow(txtName.windowToken, 0)
        val txtFamily = requireView().findViewById<AutoCompleteTextView>(R.id.txtFamily)
        imm.hideSoftInputFromWindow(txtFamily.windowToken, 0)
    }

    /**
     * The checks run in the order name, family, sex, birth year and stop at the first failure:
     * empty text fields get an inline error, and the other two checks show a toast.
     */
    private fun sendRequest() {
        if (requireView().findViewById<AutoCompleteTextView>(R.id.txtName).text.length == 0) {

            requireView().findViewById<AutoCompleteTextView>(R.id.txtName).error = context!!.resources.getString(R.string.error_name)
            return

        } else if (requireView().findViewById<AutoCompleteTextView>(R.id.txtFamily).text.length == 0) {

            requireView().findViewById<AutoCompleteTextView>(R.id.txtFamily).error = context!!.resources.getString(R.string.error_family)
            return

        } else if (jensiat == "") {
            Toast.makeText(Beeyab.context, Beeyab.context.getString(R.string.error_jensiat), Toast.LENGTH_SHORT).show()
            return

        } else if (birthdate == "") {
            Toast.makeText(Beeyab.context, Beeyab.context.getString(R.string.error_birthdate), Toast.LENGTH_SHORT).show()
            return

        }

        // Rebuild the comma separated id list on every send, and the shared favourites that
        // RequestUser stores with the profile
        favoritCategory = ""
        // Clearing first keeps repeated sends from piling up duplicate favourites in the shared
        // list.
        DataHolder.favoritCategoryyUser.clear()
        // Example: selected ids 12, 7 and 30 give "12,7,30", because only the last index is added
        // without a trailing comma; an empty selection sends "".
        for (i in listSubCategorySelected.indices) {
            val favoritModel = FavoritModel()
            favoritModel.dataKey_id = listSubCategorySelected[i].categoryModel.id
            favoritModel.dataKey_name = listSubCategorySelected[i].categoryModel.name
            DataHolder.favoritCategoryyUser.add(favoritModel)
            if (i == listSubCategorySelected.size - 1) {
                favoritCategory += listSubCategorySelected[i].categoryModel.id
            } else {
                favoritCategory = favoritCategory + listSubCategorySelected[i].categoryModel.id + ","
            }
        }

        // Each send starts the chain again with the profile step.
        checkUpdatedInfo = 0
        // Fields are sent as typed; the answer comes back through getResponse with
        // checkUpdatedInfo at 0.
        DataHolder.requestUser?.sendRequestUpdateProfile(requireView().findViewById<AutoCompleteTextView>(R.id.txtName).text.toString(), requireView().findViewById<AutoCompleteTextView>(R.id.txtFamily).text.toString(), jensiat, birthdate, favoritCategory)
    }

    /**
     * Sends idCities as it stands, which is "" right after a province change until a city list
     * arrives and sets a default.
     */
    private fun updateLocation() {
        DataHolder.requestUser?.sendRequestUpdateLocation(idCities)
    }

    /**
     * Success arrives here twice per submit. The first "ok" answers the profile update and chains
     * the location update; the second "ok" answers the location update and finishes the flow. A
     * non-ok response at either step only shows its description, leaving checkUpdatedInfo
     * unchanged until sendRequest resets it.
     */
    override fun getResponse(response: ServiceHelper.GetStringResult) {
        if (response.state == "ok") {
            if (checkUpdatedInfo == 0) {
                checkUpdatedInfo = 1
                updateLocation()
            } else {

                // The stored model is rewritten before leaving, so the next screen reads the new
                // province and city.
                updateUserModel()

                BiyabSharedPreferencesHelper(context).setIsLoggin("0")

                // Mode "1" replaces the current activity with MainActivity; the other modes tell
                // EDIT_PROFILE_TAG observers 1 and go back. This fragment is itself one of those
                // observers, and its onDataChanged does nothing.
                if (bundle.getString("checkTitle") == "1") {
                    val intent = Intent(Beeyab.currentActivity, MainActivity::class.java)
                    Beeyab.currentActivity.startActivity(intent)
                    Beeyab.currentActivity.finish()
                    Beeyab.currentActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)

                } else {
                    IntObserver.getInstance(Tags.EDIT_PROFILE_TAG).informObservers(1)
                    Beeyab.fragmentManagerV4.popBackStack()
                }
            }
        } else {
            Toast.makeText(context, response.description, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Handles the avatar upload answer: its description is shown as a toast, and file_url is then
     * written into the stored avatar. This needs a stored user with a non-null avatar.
     */
    override fun getResponseUpdateImageProfile(response: ServiceHelper.RegisterUser) {
        Toast.makeText(context, response.description, Toast.LENGTH_SHORT).show()

        val userModel = BiyabSharedPreferencesHelper(context).userModel
        userModel!!.avatar!!.url = response.data.file_url
        BiyabSharedPreferencesHelper(context).setUser(userModel)
    }

    /**
     * One CategorySelection serves both category and subcategory loads. The lazy loader calls the
     * lambda with each page number, and the pages come back through fillCategory.
     */
    private fun getDataCategoryFavorite() {
        if (categorySelection == null) {
            categorySelection = CategorySelection()
        }
        categorySelection!!.addObserver(this)

        lazyLoaderHelper.initAndStart(false, requireView().findViewById<RecyclerView>(R.id.recyclerViewFavorit)) { page: Int -> categorySelection!!.loadCategory(page.toString()) }
    }

    /**
     * The subcategory lazy loader is bound to recyclerViewSubCategory with a loader for the pages
     * of idCategory. Each page number is sent as a string.
     */
    private fun getDataSubCategory(idCategory: String) {
        if (categorySelection == null) {
            categorySelection = CategorySelection()
        }
        categorySelection!!.addObserver(this)

        if (requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategory) != null) {
            lazyLoaderHelperSubCategory.initAndStart(false, requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategory)) { page: Int -> categorySelection!!.loadSubCategory(page.toString(), idCategory) }
        }
    }

    /**
     * Paged category results from CategorySelection; null marks the end of paging.
     */
    override fun fillCategory(listCategory: List<CategoryModel>?) {
        setDataCategoryFavorite(listCategory)
    }

    /**
     * Paged subcategory results for the category last passed to getDataSubCategory.
     */
    override fun fillSubCategory(listSubCategory: List<CategoryModel>?) {
        setSubCategory(listSubCategory)
    }

    /**
     * A null page ends subcategory paging. Any other page is acknowledged to the loader first and
     * then appended, so loading several pages keeps extending the same list.
     */
    private fun setSubCategory(list: List<CategoryModel>?) {

        if (list == null) {
            lazyLoaderHelperSubCategory.finishedLazyLoading()
            return
        }
        lazyLoaderHelperSubCategory.serviceLoaded()

        for (i in list.indices) {
            // Only id, name and url are copied, and level is forced to "4" so onItemSelected
            // treats the item as selectable rather than as a parent category.
            val model = CategoryModel()
            model.id = list[i].id
            model.name = list[i].name
            model.level = "4"
            model.url = list[i].url

            listSubCategory.add(MainCategoryItem(model))
        }

        // The adapter wraps listSubCategory itself, so after the clear in onItemSelected the same
        // adapter shows the new category's pages.
        if (adapterSubCategory != null) {
            adapterSubCategory!!.notifyDataSetChanged()
        } else {
            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategory) != null) {

                adapterSubCategory = RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategory), listSubCategory)
            }
        }
    }

    /**
     * Level "3" marks these entries as parent categories, and onItemSelected opens their
     * subcategories instead of selecting them. Unlike setSubCategory, this tells the loader a page
     * is loaded only after the adapter update.
     */
    private fun setDataCategoryFavorite(list: List<CategoryModel>?) {

        if (list == null) {
            lazyLoaderHelper.finishedLazyLoading()
            return
        }

        for (i in list.indices) {
            val model = CategoryModel()
            model.id = list[i].id
            model.name = list[i].name
            model.level = "3"
            model.url = list[i].url

            listCategory.add(MainCategoryItem(model))
        }

        if (adapterCategory != null) {
            adapterCategory!!.notifyDataSetChanged()

        } else {

            adapterCategory = RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerViewFavorit), listCategory)
        }

        lazyLoaderHelper.serviceLoaded()
    }

    /**
     * Registers for province and city callbacks and asks for provinces, which arrive in
     * fillProvince.
     */
    private fun getDataProvinces() {
        if (citySelectionUiHelper == null) {
            citySelectionUiHelper = CitiesSelection()
        }

        citySelectionUiHelper!!.addObserver(this)
        citySelectionUiHelper!!.loadProvinces()
    }

    /**
     * Replaces the province list, fills the spinner off the main thread, and then attaches the
     * selection listener that loads cities.
     */
    override fun fillProvince(provinceList: List<ProvincesModel>) {
        if (checkProvinces == 1) {
            return
        }
        listProvinces.clear()
        listProvinces.addAll(provinceList)
        setDataProvinces()


        val spinner = requireView().findViewById<Spinner>(R.id.spinnerProvinces)

        // Only a change of province clears the city spinner and city and requests new cities.
        // Reselecting the current province keeps the loaded cities.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, id: Long) {

                if (listProvinces != null) {
                    // The position indexes listProvinces directly, which relies on the spinner
                    // adapter being built from this list in order.
                    if (listProvinces[position].province_id != idProvinces) {
                        idProvinces = listProvinces[position].province_id
                        nameProvinces = listProvinces[position].province_name

                        val spinnerCities = requireView().findViewById<Spinner>(R.id.spinnerCities)
                        spinnerCities.adapter = null
                        // The old province's city goes with its list.
                        idCities = ""
                        nameCities = ""


                        if (citySelectionUiHelper != null) {
                            citySelectionUiHelper!!.provinceSelected(idProvinces)
                        }
                    }
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {

            }
        }
    }

    /**
     * Replaces the city list and its spinner; the listener copies the chosen city's id and name by
     * position.
     */
    override fun fillCities(cityList: List<ProvincesModel>) {
        listCities.clear()
        listCities.addAll(cityList)
        setDataCities()


        val spinner = requireView().findViewById<Spinner>(R.id.spinnerCities)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, id: Long) {

                if (listCities != null) {
                    idCities = listCities[position].city_id
                    nameCities = listCities[position].city_name
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {

            }
        }
    }

    /**
     * The names are gathered off the main thread. positionMe becomes the index whose id equals the
     * stored province_id, or 0 when none matches. For example, if the stored id matches entry 5,
     * the spinner opens on entry 5.
     */
    private fun setDataProvinces() {

        doAsync {
            val provinces = ArrayList<String?>()
            var positionMe = 0

            for (i in listProvinces.indices) {

                if (i == 0) {
                    idProvinces = listProvinces[i].province_id
                    nameProvinces = listProvinces[i].province_name
                }

                if (BiyabSharedPreferencesHelper(context).userModel?.province_id != null) {
                    if (listProvinces[i].province_id == BiyabSharedPreferencesHelper(context).userModel?.province_id) {
                        positionMe = i
                    }
                }

                provinces.add(listProvinces[i].province_name)
            }

            uiThread {
                // nothing to fill once the screen has gone
                if (view == null) return@uiThread
                val adapterProvinces = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, provinces)
                val spinner = requireView().findViewById<Spinner>(R.id.spinnerProvinces)
                spinner.adapter = adapterProvinces
                spinner.setSelection(positionMe)

                // Cities are requested for idProvinces, which the loop set to the first province.
                // When setSelection lands on another province, the listener from fillProvince then
                // requests that province's cities as well.
                if (citySelectionUiHelper != null) {
                    citySelectionUiHelper!!.provinceSelected(idProvinces)
                }
            }
        }
    }

    /**
     * Works like setDataProvinces: it defaults idCities and nameCities to the first city and opens
     * the spinner on the entry matching the stored city_id, or on 0.
     */
    private fun setDataCities() {
        doAsync {
            val cities = ArrayList<String?>()
            var positionMe = 0
            for (i in listCities.indices) {


                if (i == 0) {
                    idCities = listCities[i].city_id
                    nameCities = listCities[i].city_name
                }

                if (BiyabSharedPreferencesHelper(context).userModel?.city_id != null) {
                    if (listCities[i].city_id == BiyabSharedPreferencesHelper(context).userModel?.city_id) {
                        positionMe = i
                    }
                }

                cities.add(listCities[i].city_name)
            }

            uiThread {
                // nothing to fill once the screen has gone
                if (view == null) return@uiThread
                val adapterCities = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, cities)
                val spinner = requireView().findViewById<Spinner>(R.id.spinnerCities)
                spinner.adapter = adapterCities
                spinner.setSelection(positionMe)
            }
        }
    }

    /**
     * Builds a blank entry followed by the years 1340 through 1399, 61 entries in all. For a
     * stored birth_year of "1365", positionMe is 1365 − 1340 + 1 = 26. Mode "1" skips the lookup,
     * so the blank entry stays selected.
     */
    private fun fillBirthdate() {
        doAsync {
            val birthDateList: MutableList<String> = ArrayList()
            birthDateList.add("")

            var positionMe = 0

            // Years start at index 1, after the blank.
            var position = 1
            for (i in 1340..1399) {
                birthDateList.add(i.toString())

                if (bundle.getString("checkTitle") != "1") {
                    if (BiyabSharedPreferencesHelper(context).userModel!!.birth_year != null && BiyabSharedPreferencesHelper(context).userModel!!.birth_year != "") {
                        if (i == BiyabSharedPreferencesHelper(context).userModel!!.birth_year!!.toInt()) {
                            positionMe = position
                        }
                    }
                }
                position++
            }

            uiThread {
                // nothing to fill once the screen has gone
                if (view == null) return@uiThread
                val adapterBirthDate = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, birthDateList)
                val spinner = requireView().findViewById<Spinner>(R.id.spinnerBirthdate)
                spinner.adapter = adapterBirthDate
                requireView().findViewById<Spinner>(R.id.spinnerBirthdate).setSelection(positionMe)
            }
        }
    }

    /**
     * Opens the crop screen with guidelines and a fixed-ratio oval; its result comes back through
     * the activity bridge set up in onViewCreated.
     */
    private fun selectedPicFromCamedra() {
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setFixAspectRatio(true)
                .start(Beeyab.currentActivity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful crop result is handled; cancelled or failed crops are ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            setSelectImage(CropImage.getActivityResult(data))

        }
    }


    /**
     * The file is uploaded at once, before the preview is set. If the bitmap cannot be read, the
     * IOException is only logged, and the upload has already been sent.
     */
    fun setSelectImage(data: CropImage.ActivityResult) {
        uriPic = data.uri

        listImageFile.clear()
        val contextActivit = Beeyab.currentActivity
        listImageFile.add(getFilePart(File(BiyabUtils.getPath(contextActivit, uriPic!!)), "", null))


        DataHolder.requestUser!!.sendRequestUpdateProfileImage(File(BiyabUtils.getPath(contextActivit, uriPic!!)))

        try {
            val bitmap = MediaStore.Images.Media.getBitmap(Beeyab.context.contentResolver, data.uri)
            val imageViewProfile = requireView().findViewById<CircleImageView>(R.id.circleImageView)
            imageViewProfile.setImageBitmap(BiyabUtils.getCroppedBitmap(bitmap))
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * A request body is created only when uploadListener is null; setSelectImage passes null, so
     * the part carries the file as multipart/form-data under the given name.
     */
    private fun getFilePart(file: File, name: String, uploadListener: View?): MultipartBody.Part {
        var requestBody: RequestBody? = null
        if (uploadListener == null) {
            requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        }
        return MultipartBody.Part.createFormData(name, file.name, requestBody!!)
    }


    /**
     * Opens the date picker on today's date; the chosen date is delivered to onDateSet.
     */
    fun persionDate() {
        val now = PersianCalendar()
        val datePickerDialog = DatePickerDialog
                .newInstance(this, now.persianYear,
                        now.persianMonth,
                        now.persianDay
                )

        datePickerDialog.show(Beeyab.currentActivity.getFragmentManager(), "Datepickerdialog")
    }

    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        Locale("en_US")

    }

    /**
     * Unregisters from every callback source and disables their retries, so pending answers do not
     * reach a fragment whose view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        if (categorySelection != null) {
            categorySelection!!.removeObserver(this)
        }

        if (citySelectionUiHelper != null) {
            citySelectionUiHelper!!.removeObserver(this)
        }

        if (DataHolder.requestUser != null) {
            DataHolder.requestUser!!.removeObserver(this)
        }

        IntObserver.getInstance(Tags.EDIT_PROFILE_TAG).removeObserver(this)
        CategorySelectionObserver.getInstance().removeObserver(this)

        if (categorySelection != null) {
            categorySelection!!.disableRetry()
        }

        if (citySelectionUiHelper != null) {
            citySelectionUiHelper!!.disableRetry()
        }

        DataHolder.requestUser?.disableRetry()
    }

    /**
     * Pauses retries while the fragment is not resumed. The !! relies on onViewCreated having
     * created DataHolder.requestUser.
     */
    override fun onPause() {
        super.onPause()
        citySelectionUiHelper?.pauseRetry()
        categorySelection?.pauseRetry()
        DataHolder.requestUser!!.pauseRetry()
    }

    override fun onResume() {
        super.onResume()
        citySelectionUiHelper?.resumeRetry()
        categorySelection?.resumeRetry()
        DataHolder.requestUser!!.resumeRetry()
    }

    /**
     * EDIT_PROFILE_TAG notifications, including the one this fragment sends in getResponse, are
     * ignored here.
     */
    override fun onDataChanged(intData: Int) {

    }

    /**
     * Starts the province and favourite loads the first time the page is shown, which covers the
     * modes where initilize does not start them.
     */
    override fun onPageShow() {
        if (checkLoad == 0) {
            getDataProvinces()
            getDataCategoryFavorite()
        }
        checkLoad = 1
    }

    /**
     * Name, family, sex and birth year are copied from the stored model, not from the form just
     * sent. Province and city, ids and names, come from the current spinner selection. The birth year is also
     * mirrored into its own preference.
     */
    private fun updateUserModel() {
        val shared = BiyabSharedPreferencesHelper(context)
        val u = UserModel()
        u.is_new = shared.userModel!!.is_new
        u.name = shared.userModel!!.name
        u.family = shared.userModel!!.family
        u.mobile = shared.userModel!!.mobile
        u.favorite_categories = shared.userModel!!.favorite_categories
        u.birth_year = shared.userModel!!.birth_year
        u.user_code = shared.userModel!!.user_code
        u.sex_id = shared.userModel!!.sex_id
        u.province_id = idProvinces
        u.province_name = nameProvinces
        u.avatar = shared.userModel!!.avatar
        u.city_id = idCities
        u.city_name = nameCities
        u.access = shared.userModel!!.access
        u.access_token = shared.userModel!!.access_token
        u.expire_in = shared.userModel!!.expire_in

        // The birth year is mirrored from the model as it was before this rewrite, which
        // updateUserModel copies unchanged into the new model.
        BiyabSharedPreferencesHelper(Beeyab.context).setBirthDate(shared.userModel!!.birth_year)
        shared.setUser(u)
    }

    /**
     * A level "3" choice opens its subcategories; any other level is a candidate for the selected
     * grid. The candidate is skipped when its id equals the id or dataKey_id of an entry already
     * chosen, or when an equal model is already in the list.
     */
    override fun onItemSelected(categoryModel: CategoryModel) {
        closeKeyboard()
        if (categoryModel.level != "3") {

            var check = false
            for (i in categorySelected.indices) {
                if (categoryModel.id!!.equals(categorySelected[i].id) || categoryModel.id!!.equals(categorySelected[i].dataKey_id)) {
                    check = true
                    break
                }
            }

            if (!check && !categorySelected.contains(categoryModel)) {
                categorySelected.add(categoryModel)
                addCategorySelected(categoryModel)
            }

        } else {

            if (requireView().findViewById<AppCompatTextView>(R.id.txtSubCategory) != null) {
                requireView().findViewById<AppCompatTextView>(R.id.txtSubCategory).text = categoryModel.name
            }

            // Clearing before the reload keeps the previous category's items out of the new list.
            listSubCategory.clear()

            getDataSubCategory(categoryModel.id.toString())
        }

    }

    /**
     * Only removals, which arrive at level "-1", are acted on. The first entry equal to categoryModel is dropped, and
     * the selected panel is hidden once the list is empty.
     */
    override fun onItemRemoved(categoryModel: CategoryModel) {

        if (categoryModel.level == "3") {


        } else if (categoryModel.level == "-1") {

            for (i in listSubCategorySelected.indices) {
                // The loop stops right after removing an entry, so only the first equal entry goes
                // and the shifted indices are never read.
                if (listSubCategorySelected[i].categoryModel == categoryModel) {
                    listSubCategorySelected.removeAt(i)

                    adapterSubCategorySelected!!.notifyDataSetChanged()
                    break
                }
            }

            if (listSubCategorySelected.size == 0) {
                requireView().findViewById<RelativeLayout>(R.id.rlSelectedCategory)?.visibility = View.GONE
            }

            // Removing it here as well allows the same category to be picked again.
            categorySelected.remove(categoryModel)
        }
    }

    /**
     * Shows the selected panel, appends the item and creates the three-column grid adapter on the
     * first add.
     */
    private fun addCategorySelected(categoryModel: CategoryModel) {
        requireView().findViewById<RelativeLayout>(R.id.rlSelectedCategory)?.visibility = View.VISIBLE

        listSubCategorySelected.add(SelectedCategoryItem(categoryModel))

        if (adapterSubCategorySelected != null) {
            adapterSubCategorySelected!!.notifyDataSetChanged()
        } else {

            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategory) != null) {

                adapterSubCategorySelected = RecyclerViewDataItemAdapter.initializeGridRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategorySelected), 3, listSubCategorySelected)
            }
        }
    }

    /**
     * Copies the stored favourites into the selected grid as level "4" models holding only id and
     * name. Adding them to categorySelected as well lets onItemSelected refuse them as duplicates
     * by id.
     */
    private fun setCategoryPlace() {
        val list = BiyabSharedPreferencesHelper(context).userModel!!.favorite_categories
        if (list != null) {
            for (i in list.indices) {
                if (list.size > 0) {
                    requireView().findViewById<RelativeLayout>(R.id.rlSelectedCategory).visibility = View.VISIBLE
                }

                val model = CategoryModel()
                model.id = list[i].dataKey_id
                model.name = list[i].dataKey_name
                model.level = "4"

                listSubCategorySelected.add(SelectedCategoryItem(model))

                categorySelected.add(model)
            }
        }

        if (adapterSubCategorySelected != null) {
            adapterSubCategorySelected!!.notifyDataSetChanged()
        } else {

            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategory) != null) {

                adapterSubCategorySelected = RecyclerViewDataItemAdapter.initializeGridRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategorySelected), 3, listSubCategorySelected)
            }
        }
    }
}
