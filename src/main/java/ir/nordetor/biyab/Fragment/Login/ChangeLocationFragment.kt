/*
 * Lets a user pick a province and city from two spinners and send the chosen city to the server.
 * On each view, a CitiesSelection helper delivers provinces to fillProvince, which fills the
 * province spinner, preselects the saved user's province and asks for its cities. fillCities then
 * fills the city spinner the same way. Picking another province clears the city choice and loads
 * that province's cities. The send button passes idCities to RequestUser: an "ok" answer rewrites
 * the saved user with the new location and opens MainActivity, and any other answer shows its
 * description. The four id and name fields hold the current choice that all these steps share.
 */
package ir.nordetor.biyab.Fragment.Login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import com.peldenia.tiro.UiHelper.CitiesSelection
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment

import ir.nordetor.biyab.Activity.MainActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Model.ProvincesModel
import ir.nordetor.biyab.Model.UserModel
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.UiWebServiceHelper.RequestUser

/**
 * Observes three sources: the "stepViewPager" int channel, the city helper, and the location
 * update request.
 */
class ChangeLocationFragment : ViewContainerFragment(),IntObserver.IntDataObserver ,CitiesSelection.CitySelectionInterface, RequestUser.UpdateLocation {


    /**
     * Created once and reused across views; its retries are resumed in onResume, paused in onPause
     * and disabled in onDestroyView.
     */
    private var  updateLocation: RequestUser?=null
    /**
     * Empty until a province list arrives; filled by setDataProvinces for the saved province or by
     * a spinner pick.
     */
    private var idProvinces = ""
    private var nameProvinces = ""
    /**
     * The value btnSend sends; it is empty after a province change until a city is matched or
     * picked.
     */
    private var idCities = ""
    private var nameCities = ""
    /**
     * Set to 1 by the first fillProvince call of a view. Later province lists for that view are
     * ignored, even though onPageShow loads provinces again; onDestroyView resets it.
     */
    private var checkProvinces = 0
    private var  citySelectionUiHelper: CitiesSelection?=null
    private val listProvinces = mutableListOf<ProvincesModel>()
    private val listCities = mutableListOf<ProvincesModel>()



    /**
     * The pager observer is added in each onViewCreated, but it is removed only here, when the
     * fragment itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        IntObserver.getInstance("stepViewPager").removeObserver(this)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        IntObserver.getInstance("stepViewPager").addObserver(this)
        initilize()
    }

    /**
     * onPageShow also runs this, so each page show re-adds the click listener and observers and
     * asks for provinces again.
     */
    private fun initilize() {
        onClick()
        //getDataProvinces
        getDataProvinces()

    }




    private fun onClick() {
        //updateLocation
        if (updateLocation==null){
            updateLocation = RequestUser()
        }
        updateLocation?.addObserver(this)
        // Sends whatever idCities holds at the moment of the click.
        view!!.findViewById<Button>(R.id.btnSend).setOnClickListener {
            updateLocation?.sendRequestUpdateLocation(idCities)
        }
    }


    override fun getResponse(response: ServiceHelper.GetStringResult) {
        // Only the exact state "ok" counts as success; anything else is shown to the user as a
        // toast.
        if (response.state == "ok") {
            updateUserModel()
            startMainActivity()
        }else{
            Toast.makeText(context, response.description, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds a fresh UserModel that copies every saved field except the four location fields,
     * which take the fragment's current choice, and then saves it. Each userModel!! read needs a
     * saved user to exist.
     */
    private fun updateUserModel() {
        val biyabSharedPreferencesHelper = BiyabSharedPreferencesHelper(context)
        val userModel = UserModel()
        userModel.is_new = biyabSharedPreferencesHelper.userModel!!.is_new
        userModel.name = biyabSharedPreferencesHelper.userModel!!.name
        userModel.family = biyabSharedPreferencesHelper.userModel!!.family
        userModel.mobile = biyabSharedPreferencesHelper.userModel!!.mobile
        userModel.favorite_categories = biyabSharedPreferencesHelper.userModel!!.favorite_categories
        userModel.avatar = biyabSharedPreferencesHelper.userModel!!.avatar
        userModel.birth_year = biyabSharedPreferencesHelper.userModel!!.birth_year
        userModel.user_code = biyabSharedPreferencesHelper.userModel!!.user_code
        userModel.sex_id = biyabSharedPreferencesHelper.userModel!!.sex_id
        userModel.province_id = idProvinces
        userModel.province_name = nameProvinces
        userModel.city_id = idCities
        userModel.city_name = nameCities
        userModel.access = biyabSharedPreferencesHelper.userModel!!.access
        userModel.access_token = biyabSharedPreferencesHelper.userModel!!.access_token
        userModel.expire_in = biyabSharedPreferencesHelper.userModel!!.expire_in

                        //set shared
                        val sharePreferenceHelper =  BiyabSharedPreferencesHelper(Beeyab.context)
                        // Also stores the saved user's birth_year through a second helper built on
                        // the application context.
                        sharePreferenceHelper.setBirthDate(biyabSharedPreferencesHelper.userModel!!.birth_year)

        biyabSharedPreferencesHelper.setUser(userModel)

    }


    //getProvince
    //----------------------------
    private fun getDataProvinces() {
        // The helper is created once and kept across views, but addObserver runs on every call.
        if (citySelectionUiHelper==null){
            citySelectionUiHelper = CitiesSelection()
        }
        citySelectionUiHelper?.addObserver(this)
        citySelectionUiHelper?.loadProvinces()
    }
    override fun fillProvince(provinceList:MutableList<ProvincesModel>) {

        if (checkProvinces==1) return
        checkProvinces = 1
        // The progress bar is hidden only if the layout contains it.
        if (view!!.findViewById<ProgressBar>(R.id.progressProvinces)!=null){
            view!!.findViewById<ProgressBar>(R.id.progressProvinces).visibility = View.GONE
        }
        listProvinces.clear()
        listProvinces.addAll(provinceList)
        setDataProvinces()
        // The listener is set after setDataProvinces has selected the saved province. When the
        // spinner reports that item, its id already equals idProvinces, so no second city load
        // starts. If no saved province matched, idProvinces is still empty and item 0 counts as a
        // change.
        view!!.findViewById<Spinner>(R.id.spinnerProvinces).onItemSelectedListener= object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, l: Long) {
                if (listProvinces != null) {
                    if (listProvinces[position].province_id != idProvinces) {
                        nameProvinces = listProvinces[position].province_name
                        idProvinces = listProvinces[position].province_id

                        // Clears the old cities and city so they cannot be picked or sent while the
                        // new province's cities load.
                        view!!.findViewById<Spinner>(R.id.spinnerCities).adapter = null
                        idCities = ""
                        nameCities = ""
                        //load
                        if (view!!.findViewById<ProgressBar>(R.id.progressCity)!=null) {
                            view!!.findViewById<ProgressBar>(R.id.progressCity).visibility = View.VISIBLE
                        }
                        // The cities for the new province come back through fillCities.
                        citySelectionUiHelper?.provinceSelected(idProvinces)
                    }
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                // Empty
            }
        }
    }

    /**
     * Unlike fillProvince, this runs for every city list received and replaces the spinner items
     * and listener each time.
     */
    override fun fillCities(cityList: MutableList<ProvincesModel>) {
        if (view!!.findViewById<ProgressBar>(R.id.progressCity)!=null){
            view!!.findViewById<ProgressBar>(R.id.progressCity).visibility = View.GONE
        }
        listCities.clear()
        listCities.addAll(cityList)
        setDataCities()
        view!!.findViewById<Spinner>(R.id.spinnerCities).onItemSelectedListener= object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, l: Long) {
                if (listCities != null) {
                        // setDataCities fills both for the stored city; any other is set here.
                        nameCities = listCities[position].city_name
                        idCities = listCities[position].city_id
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                // Empty
            }
        }
    }

    /**
     * Selects the province whose name equals the saved user's province_name; if several match, the
     * last one wins. With no match, index stays 0 and idProvinces keeps its earlier value, so the
     * city request below uses that value.
     */
    private fun setDataProvinces() {
        val biyabSharedPreferencesHelper = BiyabSharedPreferencesHelper(context)
        var index = 0
        val items: MutableList<String> = ArrayList()
        for (i in listProvinces.indices) {
            if (listProvinces[i].province_name == biyabSharedPreferencesHelper.userModel?.province_name) {
                idProvinces = listProvinces[i].province_id
                nameProvinces = listProvinces[i].province_name
                index = i
            }
            items.add(listProvinces[i].province_name)
        }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, items)
        view!!.findViewById<Spinner>(R.id.spinnerProvinces).adapter = adapter
        view!!.findViewById<Spinner>(R.id.spinnerProvinces).setSelection(index)
        //get Data Cities
        citySelectionUiHelper?.provinceSelected(idProvinces)
    }

    private fun getDataCities() {
        citySelectionUiHelper?.provinceSelected(idProvinces)
    }

    /**
     * Matches cities by the saved city_name in the same way. With no match, item 0 is shown and
     * idCities keeps its earlier value, which is "" after a province change.
     */
    private fun setDataCities() {
        val biyabSharedPreferencesHelper = BiyabSharedPreferencesHelper(context)
        var index = 0
        val items: MutableList<String> = ArrayList()
        for (i in listCities.indices) {
            if (listCities[i].city_name == biyabSharedPreferencesHelper.userModel?.city_name) {
                idCities = listCities[i].city_id
                nameCities = listCities[i].city_name
                index = i
            }
            items.add(listCities[i].city_name)
        }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, items)
        view!!.findViewById<Spinner>(R.id.spinnerCities).adapter = adapter
        view!!.findViewById<Spinner>(R.id.spinnerCities).setSelection(index)

    }


    /**
     * Sets the login flag to "0" and then replaces the current activity with MainActivity, sliding
     * left.
     */
    private fun startMainActivity() {
        val biyabSharedPreferencesHelper = BiyabSharedPreferencesHelper(context)
        biyabSharedPreferencesHelper.setIsLoggin("0")
        val intent = Intent(Beeyab.currentActivity,
            MainActivity::class.java)
        Beeyab.currentActivity.startActivity(intent)
        Beeyab.currentActivity.finish()
        Beeyab.currentActivity.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left)
    }



    /**
     * Layout resource this page supplies to ViewContainerFragment.
     */
    override val viewRes: Int
        get()  {
            return R.layout.fragment_login_change_location  }



    /**
     * Values from the "stepViewPager" channel are received here but cause no change.
     */
    override fun onDataChanged(intData: Int) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops retries and province and city callbacks once the view is gone, since they touch
        // view!!. A new view takes the province list again.
        citySelectionUiHelper?.removeObserver(this)
        citySelectionUiHelper?.disableRetry()
        updateLocation?.disableRetry()
        checkProvinces = 0
    }

    /**
     * Retries of the location request run only while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        updateLocation?.resumeRetry()
    }

    override fun onPause() {
        super.onPause()
        updateLocation?.pauseRetry()
    }

    /**
     * Repeats initilize each time the page is shown.
     */
    override fun onPageShow() {
        initilize()
    }

    override fun getResponseUpdateImageProfile(response: ServiceHelper.RegisterUser) {
    }
}
