/*
 * Runs the last page of a place-registration stepper, where the user picks a province and city
 * from two linked spinners, types an address, adds up to three phone numbers and social links of a
 * type chosen from a server-loaded list, and attaches photos, videos or files. Setup runs once, on
 * the first onPageShow, and the province and combobox requests are delayed by half a second.
 * Contacts go into per-kind lists and also into listTotalContact, and media go into listMedia. On
 * confirm, these lists plus the address and city id are written into DataHolder.placeModel and
 * sent through RegisterPlace. Its getResponse announces 5 on the "StepperRegister" IntObserver
 * channel, and -1 or -2 on that channel clear the form.
 */
package ir.nordetor.biyab.Fragment.RegisterPlace

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.peldenia.tiro.UiHelper.CitiesSelection
import com.talrafen.calendarview.Fragments.CalendarFragments.StringListSlidingMenue
import com.talrafen.commontools.Activities.BaseActivity
import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.DataItem.DataItemBase
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Fragment.EditProfileFragment
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.ListItem.RegisterPlace.MediaItem
import ir.nordetor.biyab.ListItem.RegisterPlace.PhoneItem
import ir.nordetor.biyab.ListItem.RegisterPlace.SocialNetworkItem
import ir.nordetor.biyab.Model.ContactPlaceModel
import ir.nordetor.biyab.Model.DataComboboxModel
import ir.nordetor.biyab.Model.ProvincesModel
import ir.nordetor.biyab.Model.UploadMediaModel
import ir.nordetor.biyab.Observer.ContactObserver
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.Observer.MediaObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.ChangerFragment
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.RegisterPlace
import ir.nordetor.biyab.UiWebServiceHelper.RequestDataCombobox

import java.io.File
import java.io.IOException
import java.net.URISyntaxException

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Each implemented interface is a callback target. IntObserver brings stepper events,
 * CitiesSelection brings province and city lists, and ContactObserver brings phone and social
 * removals. RequestDataCombobox brings social-network types, RegisterPlace brings the submit
 * reply, and MediaObserver brings media removals.
 */
class Step5Fragment: ViewContainerFragment(), IntObserver.IntDataObserver,  CitiesSelection.CitySelectionInterface, ContactObserver.ContactObserverInterface,
    RequestDataCombobox.GetDataCombobox, RegisterPlace.Register, MediaObserver.MediaDataObserver {

    /**
     * Layout resource id handed to the ViewContainerFragment base for this page.
     */
    override val viewRes: Int
        get() = R.layout.fragment_register_place_step5

    private var contentView: View? = null

    /**
     * The province spinner shows a prompt at index 0, so spinner position p stands for
     * listProvinces[p - 1]. For example, picking position 2 reads listProvinces[1].
     */
    val listProvinces = ArrayList<ProvincesModel>()
    /**
     * The city spinner has no prompt, so spinner position p stands for listCities[p] directly.
     */
    val listCities = ArrayList<ProvincesModel>()
    /**
     * "-1" means no province is chosen. The confirm button refuses to submit while this or
     * idCities is "-1".
     */
    private var idProvinces = "-1"
    /**
     * Holds the selected city's city_id. It is written by the city spinner listener and preset to
     * the first city by setDataCities, and it becomes DataHolder.placeModel.city on submit.
     */
    var idCities = "-1"
    /**
     * listPhone holds the phone models and listItemPhone their row items, added and removed
     * together. The same model objects also sit in listTotalContact, so removing one by reference
     * clears it from both lists.
     */
    private val listPhone = ArrayList<ContactPlaceModel>()
    private val listItemPhone = ArrayList<PhoneItem>()
    private var adapterPhone: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    /**
     * Id of the chosen social-network type, stored as usage on each new link.
     * setDataComboboxSocialNetwork presets it to the first type's id, while nameCamboboxSelected
     * stays empty until the user actually picks an entry.
     */
    var idCamboboxSelected: String = ""
    private var nameCamboboxSelected: String=""
    private val listComboboxSocialNetwork = ArrayList<DataComboboxModel>()
    private var listSocialNetwork = ArrayList<ContactPlaceModel>()
    private val listItemSocial = ArrayList<SocialNetworkItem>()
    /**
     * Phones and social links share this list in the order they were added. It is the list
     * submitted as placeModel.listTotalContact.
     */
    private var listTotalContact = ArrayList<ContactPlaceModel>()
    private var adapterSocial: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null

    //upload file
    private val listMedia = ArrayList<UploadMediaModel>()
    private val listItemMedia = ArrayList<MediaItem>()
    private var adapterUploadMedia: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    /**
     * Lower-case extension of the file picked most recently. Every caller sets it before addMedia,
     * which reads it with !! into the media model.
     */
    private var formatFile: String? = null

    /**
     * Request codes for the file chooser and the video capture. Crop results use
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE instead, and onActivityResult tests that code
     * first.
     */
    private val GET_FILE = 1
    private var TAKE_VIDEO = 0
    /**
     * Set to the most recently picked file on each successful pick.
     */
    private var uploaded_file: File? = null
    private var citySelectionUiHelper: CitiesSelection? = null
    private var requestCombobox: RequestDataCombobox? = null
    private var requestRegisterPlace: RegisterPlace?=null

    private var contactObserver: ContactObserver? = null

    /**
     * Drops the stepper and contact registrations that onViewCreated made. The media observer is
     * removed earlier, in onDestroyView, matching its own registration.
     */
    override fun onDestroy() {
        super.onDestroy()
        IntObserver.getInstance("StepperRegister").removeObserver(this)
        if (contactObserver != null){
            contactObserver!!.removeObserver(this)
        }
        ContactObserver.removeContactObserver()
    }


    /**
     * Registers for stepper events, media deletions and contact removals each time the view is
     * created. The single ContactObserver instance is fetched once and kept in contactObserver so
     * onDestroy can remove this fragment from it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        IntObserver.getInstance("StepperRegister").addObserver(this)
        MediaObserver.getInstance("deleteImage").addObserver(this)
        if (contactObserver == null){
            contactObserver = ContactObserver.getInstance()
        }
        if (contactObserver != null) {
            contactObserver!!.addObserver(this)
        }
    }

    /**
     * Sets the plus icon on the add buttons that exist in the layout, and installs Enter-key
     * handling on the three text fields. It runs once, from onPageShow.
     */
    @Suppress("DEPRECATION")
    private fun initilize() {
        if (requireView().findViewById<View?>(R.id.imgAdd) != null) {
            requireView().findViewById<AppCompatImageView>(R.id.imgAdd).setBackgroundDrawable(
                requireView().findViewById<View?>(R.id.imgAdd).context.resources.getDrawable(R.drawable.ic_add_white))
        }
        if (requireView().findViewById<View?>(R.id.imgAddSocial) != null) {
            requireView().findViewById<AppCompatImageView>(R.id.imgAddSocial).setBackgroundDrawable(
                requireView().findViewById<View?>(R.id.imgAdd).context.resources.getDrawable(R.drawable.ic_add_white))
        }
        if (requireView().findViewById<View?>(R.id.imgAddImage) != null) {
            requireView().findViewById<AppCompatImageView>(R.id.imgAddImage).setBackgroundDrawable(
                requireView().findViewById<View?>(R.id.imgAdd).context.resources.getDrawable(R.drawable.ic_add_white))
        }
        // Returning true for an Enter key-down consumes it, so the address field takes no action
        // on Enter. Every other key is passed on by returning false.
        requireView().findViewById<AppCompatEditText>(R.id.edtAddress).setOnKeyListener{ view, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
            {
                true
            }else{
                false
            }
        }

        requireView().findViewById<AppCompatEditText>(R.id.edtPhone).setOnKeyListener(object :View.OnKeyListener{
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
                return if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    // Enter on a non-empty phone field adds the number, just as the add button
                    // does. Enter on an empty field is still consumed but adds nothing.
                    if (requireView().findViewById<AppCompatEditText>(R.id.edtPhone).text.toString() != ""){
                        closeKeyboard()
                        addPhoneToList()
                    }
                    true
                }else{
                    false
                }
            }
        })

        // Enter on the link field adds the link under the currently selected social type. An empty
        // field is ignored.
        requireView().findViewById<AppCompatEditText>(R.id.edtAddressLink).setOnKeyListener(object :View.OnKeyListener{
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
                return if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    if (requireView().findViewById<AppCompatEditText>(R.id.edtAddressLink).text.toString() != ""){
                        closeKeyboard()
                        addSocialNetToList()
                    }
                    true
                }else{
                    false
                }
            }
        })

    }

    /**
     * Wires the buttons. For confirm, checks run in a fixed order: province and city chosen, then
     * the user is not a guest, then the address is not empty. Only when all three pass is the
     * place model filled and sent.
     */
    private fun onClick() {
        if (requireView().findViewById<View?>(R.id.fabOk) != null) {
            requireView().findViewById<RelativeLayout>(R.id.fabOk).setOnClickListener {
                if (idProvinces != "-1" && idCities != "-1") {
                    // The user counts as a guest when "name family" equals R.string.gusted_user.
                    // With a null userModel the string becomes "null null", so that user is not
                    // treated as a guest.
                    if (BiyabSharedPreferencesHelper(context).userModel?.name+" "+BiyabSharedPreferencesHelper(context).userModel?.family == requireContext().resources.getString(
                            R.string.gusted_user)) {
                        // Guests are sent to EditProfileFragment with checkTitle "3" instead of
                        // registering the place.
                        val bundle = Bundle()
                        bundle.putString("checkTitle", "3")
                        ChangerFragment.replaceFragmentsWithfadeAnimation(EditProfileFragment().apply {
                            arguments = bundle
                        })
                    } else {
                        if (requireView().findViewById<AppCompatEditText>(R.id.edtAddress).text.toString() != "") {
                            // The shared DataHolder.placeModel receives the contacts, media,
                            // address and city right before the request that reads it.
                            DataHolder.placeModel.listTotalContact = listTotalContact
                            DataHolder.placeModel.listMedia = listMedia
                            DataHolder.placeModel.address = requireView().findViewById<AppCompatEditText>(R.id.edtAddress).text.toString()
                            DataHolder.placeModel.city = idCities
                            sendRequestRegisterPlace()
                        } else {
                            requireView().findViewById<AppCompatEditText>(R.id.edtAddress).error =
                                requireContext().resources.getString(R.string.error_address)
                        }
                    }
                } else {
                    // Shown when either the province or the city id is still "-1".
                    Toast.makeText(Beeyab.currentActivity,
                        "لطفا استان و شهر مورد نظر را انتخاب نمایید",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }
        if (requireView().findViewById<View?>(R.id.rlAdd) != null) {
            requireView().findViewById<RelativeLayout>(R.id.rlAdd).setOnClickListener {
                if (requireView().findViewById<AppCompatEditText>(R.id.edtPhone).text.toString() != ""){
                    closeKeyboard()
                    addPhoneToList()
                }

            }
        }
        if (requireView().findViewById<View?>(R.id.rlAddSocial) != null) {
            requireView().findViewById<RelativeLayout>(R.id.rlAddSocial).setOnClickListener {
                if (requireView().findViewById<AppCompatEditText>(R.id.edtAddressLink).text.toString() != ""){
                    closeKeyboard()
                    addSocialNetToList()
                }

            }
        }
        if (requireView().findViewById<View?>(R.id.rlAddImage) != null) {
            requireView().findViewById<RelativeLayout>(R.id.rlAddImage).setOnClickListener {

                // The chooser opens only with storage permission. Without it a request is made,
                // and the user must tap again after granting it.
                if (checkPermission()){
                    chooseFile()
                }else{
                    requestPermission()
                }

            }
        }

        // Tapping the page background hides the keyboard.
        requireView().findViewById<LinearLayout>(R.id.layout).setOnClickListener {
            closeKeyboard()
        }
    }

    //cities selection
    private fun getDataProvinces() {
        if(citySelectionUiHelper == null) {
            citySelectionUiHelper = CitiesSelection()
        }
        citySelectionUiHelper?.addObserver(this)
        citySelectionUiHelper?.loadProvinces()
    }

    /**
     * Copies the province list, fills the spinner asynchronously and installs the selection logic.
     * The initial selection at index 0 also reaches the listener and resets both ids.
     */
    override fun fillProvince(provinceList: List<ProvincesModel>) {
        listProvinces.clear()
        listProvinces.addAll(provinceList)
        setDataProvinces()
        requireView().findViewById<Spinner>(R.id.spinnerProvinces).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (listProvinces != null) {
                    // For position p > 0 it reads listProvinces[p - 1]. If that id differs from
                    // idProvinces, the city spinner is emptied and the cities are requested.
                    // Re-selecting the same province does nothing, so the chosen city is kept.
                    if (position > 0) {
                        if (listProvinces[position - 1].province_id != idProvinces) {
                            idProvinces = listProvinces[position - 1].province_id
                            requireView().findViewById<Spinner>(R.id.spinnerCities).setAdapter(null)
                            citySelectionUiHelper?.provinceSelected(
                                idProvinces
                            )
                        }
                    } else {
                        // Choosing the prompt clears both ids and the city list, and gives the
                        // city spinner an empty adapter so no stale city stays selectable.
                        idProvinces = "-1"
                        idCities = "-1"
                        listCities.clear()
                        val adapter =
                            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, ArrayList<String>())
                        requireView().findViewById<Spinner?>(R.id.spinnerCities)?.adapter = (adapter)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    /**
     * Replaces the city list and fills its spinner. The listener maps the spinner position
     * straight to listCities, because no prompt row exists here.
     */
    override fun fillCities(cityList: List<ProvincesModel>) {
        listCities.clear()
        listCities.addAll(cityList)
        setDataCities()
        requireView().findViewById<Spinner>(R.id.spinnerCities).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (listCities != null) {
                    idCities = listCities[position].city_id

                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    /**
     * Builds the label list on an Anko background thread with a prompt first, then sets the
     * adapter and selection 0 on the UI thread. For provinces [A, B] the spinner shows [prompt, A,
     * B].
     */
    private fun setDataProvinces(){
        val list =ArrayList<String>()
        var positionMe =0

        doAsync {
            list.add("لطفا استان مورد نظر را انتخاب کنید")
            for (i in 0 until listProvinces.size){
                list.add(listProvinces[i].province_name)
            }
            uiThread {
                val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, list)
                requireView().findViewById<Spinner?>(R.id.spinnerProvinces)?.adapter = (adapter)
                requireView().findViewById<Spinner?>(R.id.spinnerProvinces)?.setSelection(positionMe)
            }
        }
    }

    /**
     * Fills the city spinner with no prompt row. While building the labels it sets idCities to the
     * first city's id, so a city counts as chosen once the list arrives. For an empty list nothing
     * is set and the spinner becomes empty.
     */
    private fun setDataCities(){
        val list = ArrayList<String>()
        var positionMe =0
        val citIDP =BiyabSharedPreferencesHelper(context).userModel?.city_id
        val citIDC =BiyabSharedPreferencesHelper(context).userModel?.city_id

        doAsync {
            for (i in 0 until listCities.size){
                if (i == 0){
                    idCities = listCities[i].city_id
                    positionMe =i
                }
                list.add(listCities[i].city_name)
            }
            uiThread {
                val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, list)
                requireView().findViewById<Spinner?>(R.id.spinnerCities)?.adapter = (adapter)
                requireView().findViewById<Spinner?>(R.id.spinnerCities)?.setSelection(positionMe)
            }
        }


    }

    /**
     * Only -1 and -2 on the stepper channel clear the form. Other values, including the 5 this
     * page sends after a successful submit, are ignored here.
     */
    override fun onDataChanged(intData: Int) {
        if (intData == -1 || intData == -2){
            clearForm()
        }
    }

    /**
     * Stays 0 until the first onPageShow, so listeners and the first data requests are set up only
     * once for each fragment instance.
     */
    private var checkFragment = 0
    override fun onPageShow() {
        if (checkFragment == 0) {
            initilize()
            onClick()

            // Provinces and social-network types are requested 500 ms after the first show,
            // through the Beeyab.handler.
            Beeyab.handler.postDelayed({
                getDataProvinces()
                getComboboxData()
            }, 500)

            checkFragment = 1
        }
    }

    //get combobox
    private fun getComboboxData() {
        if (requestCombobox == null) {
            requestCombobox = RequestDataCombobox()
        }
        requestCombobox?.addObserver(this)
        requestCombobox?.sendRequest("socialnet_address")
    }

    /**
     * Stores the social-network types and fills their spinner. Position 0 is a prompt, so position
     * p > 0 selects response[p - 1]. Picking the prompt keeps the previous id and name.
     */
    override fun getResponseCombobox(response: List<DataComboboxModel>) {
        listComboboxSocialNetwork.clear()
        listComboboxSocialNetwork.addAll(response)
        setDataComboboxSocialNetwork(response)
        requireView().findViewById<Spinner>(R.id.spinnerSocialNetwork).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (listComboboxSocialNetwork != null) {
                    if (listComboboxSocialNetwork.size > 0 && position !=0) {
                        idCamboboxSelected = listComboboxSocialNetwork[position -1].id
                        nameCamboboxSelected = listComboboxSocialNetwork[position -1].name
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        }
    }

    /**
     * Puts a prompt first, then the type names. The first type's id is preset into
     * idCamboboxSelected while the name stays empty. For example, with [{id "3", name X}] a link
     * added before any pick gets usage "3" and an empty name.
     */
    private fun setDataComboboxSocialNetwork(response: List<DataComboboxModel>) {
        val list = ArrayList<String>()
        list.add("لطفاً انتخاب کنید")
        doAsync {
            for (i in 0 until response.size){
                if (i == 0){
                    idCamboboxSelected = response[i].id
                }
                list.add(response[i].name)
            }
            uiThread {
                val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, list)
                requireView().findViewById<Spinner?>(R.id.spinnerSocialNetwork)?.adapter = (adapter)
            }
        }
    }

    /**
     * Checks run in order. Three stored numbers already block a fourth. An exact duplicate clears
     * the field and shows a toast. A number that fails BiyabUtils.validConstantPhoneNumber gets a
     * field error and is kept for editing.
     */
    private fun addPhoneToList(){
        if (listPhone.size > 2){
            Toast.makeText(requireContext(), requireContext().resources.getString(R.string.warning_add_phone),
                Toast.LENGTH_SHORT).show()
            return
        }
        if (checkBeforeAddPhone()){
            requireView().findViewById<AppCompatEditText>(R.id.edtPhone).setText("")
            Toast.makeText(requireContext(), requireContext().resources.getString(R.string.warning_add_phone_repeat),
                Toast.LENGTH_SHORT).show()
            return
        }
        if (!BiyabUtils.validConstantPhoneNumber(requireView().findViewById<AppCompatEditText>(R.id.edtPhone).text.toString())){
            requireView().findViewById<AppCompatEditText>(R.id.edtPhone).error = requireContext().resources.getString(
                R.string.warning_add_phone_not_valid)
            return
        }
        addPhone(requireView().findViewById<AppCompatEditText>(R.id.edtPhone).text.toString())
    }

    /**
     * The model is marked with id "phone" and contact_type "4", which separates phones from social
     * links (type "1") and lets onPhoneChanged pick them out. item.position records the index at
     * insertion.
     */
    private fun addPhone(phoneNumber: String) {
        val model = ContactPlaceModel()
        model.id = "phone"
        model.contact_value = phoneNumber
        model.contact_type = "4"
        val item = PhoneItem(model)
        item.position = listPhone.size
        listItemPhone.add(item)
        listPhone.add(model)
        listTotalContact.add(model)
        requireView().findViewById<AppCompatEditText>(R.id.edtPhone).setText("")
        // The adapter is created lazily on the first add, around listItemPhone. Later adds only
        // mutate that list and notify the same adapter.
        if (adapterPhone != null) {
            adapterPhone!!.notifyDataSetChanged()
        } else {
            if (requireView().findViewById<RecyclerView?>(R.id.recyclerViewPhone) != null) {
                adapterPhone = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewPhone),
                    listItemPhone
                )
            }
        }
    }

    /**
     * Compares the field text exactly, character by character, against each stored number, and
     * stops at the first match.
     */
    private fun checkBeforeAddPhone():Boolean{
        var check = false
        for (i in 0 until listPhone.size){
            if (listPhone[i].contact_value == requireView().findViewById<AppCompatEditText>(R.id.edtPhone).text.toString()){
                check = true
                break
            }
        }
        return check
    }

    /**
     * Social links are checked only for duplicates, with no count limit or format check.
     */
    private fun addSocialNetToList(){
        if (checkBeforeAddSocialNet()){
            Toast.makeText(requireContext(), requireContext().resources.getString(R.string.warning_add_social_net_repeat),
                Toast.LENGTH_SHORT).show()
            return
        }

        addSocialNetwork(requireView().findViewById<AppCompatEditText>(R.id.edtAddressLink).text.toString())
    }

    /**
     * A link counts as a duplicate only when both its text and its type id match. The same text
     * under a different type is accepted as a new contact.
     */
    private fun checkBeforeAddSocialNet():Boolean{
        var check = false
        for (i in 0 until listSocialNetwork.size){
            if (listSocialNetwork[i].contact_value == requireView().findViewById<AppCompatEditText>(R.id.edtAddressLink).text.toString() &&
                listSocialNetwork[i].usage == idCamboboxSelected){
                check = true
                break
            }
        }
        return check
    }

    /**
     * Each link stores the selected type's id in usage, its name in name, and contact_type "1".
     * The model is added to the social list and the combined contact list, and its row item to
     * listItemSocial.
     */
    private fun addSocialNetwork(social: String) {
        val model = ContactPlaceModel()
        model.usage = idCamboboxSelected
        model.name = nameCamboboxSelected
        model.contact_type = "1"
        model.contact_value = social
        val socialNetworkItem = SocialNetworkItem(model)
        listItemSocial.add(socialNetworkItem)
        listSocialNetwork.add(model)
        listTotalContact.add(model)
        requireView().findViewById<AppCompatEditText>(R.id.edtAddressLink).setText("")
        if (adapterSocial != null) {
            adapterSocial!!.notifyDataSetChanged()
        } else {
            if (requireView().findViewById<RecyclerView?>(R.id.recyclerViewPhone) != null) {
                adapterSocial = RecyclerViewDataItemAdapter.initializeLinearRecyclerView(
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewSocialNetwork),
                    listItemSocial
                )
            }
        }
    }

    /**
     * Removal requested by a phone row through ContactObserver. Only models marked "phone" are
     * handled, and the model is taken out of the phone list, the combined list and the item list
     * before the whole list is refreshed.
     */
    override fun onPhoneChanged(phone: PhoneItem) {
        if (phone.contactModel.id == "phone") {
            listPhone.remove(phone.contactModel)
            listTotalContact.remove(phone.contactModel)
            listItemPhone.remove(phone)
            Log.e("Phownwewww",phone.position!!.toString())
            if (adapterPhone != null) {
                adapterPhone!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Removal requested by a social row. The model and its item leave all three lists, with no
     * marker check.
     */
    override fun onSocialDataChanged(social: SocialNetworkItem) {
        listSocialNetwork.remove(social.contactModel)
        listItemSocial.remove(social)
        listTotalContact.remove(social.contactModel)
        if (adapterSocial != null) {
            adapterSocial!!.notifyDataSetChanged()
        }
    }

    //upload media
    protected fun requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(Beeyab.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Beeyab.currentActivity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 105)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Beeyab.currentActivity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 105)
        }
    }

    /**
     * True when WRITE_EXTERNAL_STORAGE is granted to the current activity.
     */
    protected fun checkPermission(): Boolean {

        return ContextCompat.checkSelfPermission(Beeyab.currentActivity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True when CAMERA is granted to the current activity.
     */
    protected fun checkPermissionCamera(): Boolean {

        return ContextCompat.checkSelfPermission(Beeyab.currentActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests CAMERA with code 105, the same code as the storage request, and only on Android M
     * or later.
     */
    protected fun requestPermissionCamera() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(Beeyab.currentActivity, Manifest.permission.CAMERA)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Beeyab.currentActivity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 105)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Beeyab.currentActivity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 105)
        }
    }

    /**
     * Offers image, video and file in a sliding menu, whose selected index 0, 1 or 2 starts the
     * crop picker, video capture or file chooser.
     */
    private fun chooseFile(){
        // Camera, crop and file pickers are started on Beeyab.currentActivity rather than on this
        // fragment, so their results reach the activity; this listener forwards them here. The
        // activity holds one listener and other pages set theirs too, so it is set here, before
        // a picker starts. Without it onActivityResult below never runs for those requests.
        Beeyab.currentActivity.onActivityResultListener =
            BaseActivity.OnActivityResultListener { requestCode, resultCode, data ->
                onActivityResult(requestCode, resultCode, data)
            }
        val list = ArrayList<String>()
        list.add(requireContext().resources.getString(R.string.image))
        list.add(requireContext().resources.getString(R.string.video))
        list.add(requireContext().resources.getString(R.string.file))
        val menue = StringListSlidingMenue()
        menue.setTitleList(list, 15f)
        menue.setSelectListener(object :
            StringListSlidingMenue.ItemSelectedListener {
            override fun onItemSelected(item: Int) {
                // Camera permission gates all three choices, the file chooser included. Without
                // it, a request is made and no picker opens.
                if (checkPermissionCamera()){
                    when(item){
                        0 ->{
                            takePicture()
                        }
                        1 ->{
                            takeVideo()
                        }
                        2 ->{
                            getFile()
                        }
                    }
                }else{
                    requestPermissionCamera()
                }

            }
        })
        menue.show(Beeyab.fragmentManagerV4)
    }

    /**
     * Opens the CropImage activity with guidelines and a fixed 16:9 rectangular crop, started from
     * the current activity. Its result comes back under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun takePicture() {
        CropImage.activity()
            .setGuidelines(CropImageView.Guidelines.ON)
            .setAspectRatio(16, 9)
            .setCropShape(CropImageView.CropShape.RECTANGLE)
            .start(Beeyab.currentActivity)

    }

    /**
     * Asks for a video of at most 60 seconds. If no installed app handles ACTION_VIDEO_CAPTURE,
     * nothing starts and nothing is shown.
     */
    private fun takeVideo(){
        val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
        takeVideoIntent.putExtra("EXTRA_VIDEO_QUALITY", 0)
        if (takeVideoIntent.resolveActivity(Beeyab.currentActivity.packageManager) != null) {
            Beeyab.currentActivity.startActivityForResult(takeVideoIntent, TAKE_VIDEO)
        }
    }

    /**
     * Accepts any openable content of any MIME type. The allowed formats are enforced afterwards
     * by checkFormat.
     */
    private fun getFile() {
        val getIntent = Intent(Intent.ACTION_GET_CONTENT)
        getIntent.type = "*/*"
        getIntent.addCategory(Intent.CATEGORY_OPENABLE)
        Beeyab.currentActivity.startActivityForResult(getIntent, GET_FILE)

    }

    /**
     * Matches the whole lower-cased argument against mp4, jpeg, jpg and png. For example, "JPG"
     * passes as "jpg", and "gif" is rejected.
     */
    private fun checkFormat(path: String?):Boolean{
        when(path!!.toLowerCase()){
            "mp4"-> return true
            "jpeg"-> return true
            "jpg"-> return true
            "png"-> return true
        }
        return false
    }

    /**
     * Branches on the request code. A crop result is checked first, then a successful video
     * capture (code 0), then any other successful result, where only GET_FILE is handled. A
     * cancelled video or file pick shows nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                var filePath: String? = null

                // If the path lookup throws URISyntaxException, filePath stays null.
                try {
                    filePath = BiyabUtils.getPath(requireContext(),  result.uri)

                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }

                // Only cropped images whose extension passes checkFormat are added. Anything else
                // gets an invalid-format toast.
                if (checkFormat(BiyabUtils.getFileExt(filePath!!))){

                    val file = File(filePath)
                    formatFile = BiyabUtils.getFileExt(filePath).toLowerCase()
                    try {
                        uploaded_file = file
                        addMedia(file, result.uri)
                        formatFile = BiyabUtils.getFileExt(filePath).toLowerCase()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }else{
                    Toast.makeText(context,"فرمت فایل غیر مجاز است", Toast.LENGTH_SHORT).show()
                }

            }
        }else if (requestCode == TAKE_VIDEO && resultCode == Activity.RESULT_OK) {

            // Video results skip checkFormat. Any failure in this block, such as missing data or
            // no path, is caught and shown as a retry toast.
            val videoUri = data!!.data
            try {
                val path = BiyabUtils.getPath(requireContext(), videoUri!!)
                formatFile = BiyabUtils.getFileExt(path!!).toLowerCase()
                val file = File(path)
                uploaded_file = file
                addMedia(file,videoUri)
            }catch (ex: Exception){
                Toast.makeText(context,"مشکلی به وجود آمده، مجددا تلاش کنید", Toast.LENGTH_SHORT).show()
            }
        }else{
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == GET_FILE){
                    val fileUri = data!!.data

                    var filePath: String? = null

                    try {
                        filePath = BiyabUtils.getPath(requireContext(),  fileUri!!)
                    } catch (e: URISyntaxException) {
                        e.printStackTrace()
                    }

                    // A null path counts as an invalid file, the same as an extension outside the
                    // allowed formats.
                    if (filePath != null && checkFormat(BiyabUtils.getFileExt(filePath))){
                        formatFile = BiyabUtils.getFileExt(filePath).toLowerCase()
                        val file = File(filePath)
                        uploaded_file = file
                        addMedia(file, data.data!!)
                    }else{
                        Toast.makeText(context,"فایل نامتعبر است", Toast.LENGTH_SHORT).show()
                    }
                }else{
                    // A successful result under any code other than GET_FILE lands here.
                    Toast.makeText(context,"فرمت فایل غیر مجاز است", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Wraps the picked file and its URI in an UploadMediaModel and appends it to both media lists.
     * The horizontal adapter is created on the first add.
     */
    private fun addMedia(file: File, uri: Uri){
        val model = UploadMediaModel()
        model.pathFile = ""
        model.file = file
        model.uri = uri
        model.checkIconDelete = "1"
        model.formatFile = formatFile!!
        val mediaItem = MediaItem(model)
        // postion records the index at insertion time; onUploadMedia removes by the current
        // index instead, which changes once an earlier item is removed.
        mediaItem.postion = listItemMedia.size
        listItemMedia.add(mediaItem)
        listMedia.add(model)
        if (adapterUploadMedia != null) {
            adapterUploadMedia!!.notifyDataSetChanged()
        } else {
            if (requireView().findViewById<RecyclerView?>(R.id.recyclerViewListImage) != null) {
                adapterUploadMedia = RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewListImage),
                    listItemMedia
                )
            }
        }
    }

    /**
     * Removes the model and its item from both media lists, then animates the removal at the
     * item's current position (the stored one goes stale once an earlier item is removed); an
     * item of another screen's list is not in this one and notifies nothing.
     */
    override fun onUploadMedia(addMediaItem: MediaItem) {
        listMedia.remove(addMediaItem.uploadMediaModel)
        val position = listItemMedia.indexOf(addMediaItem)
        listItemMedia.remove(addMediaItem)
        if (adapterUploadMedia != null && position >= 0) {
            adapterUploadMedia!!.notifyItemRemoved(position)
        }
    }

    /**
     * Reuses one RegisterPlace helper, re-adds this fragment as observer on each submit, and sends
     * the shared DataHolder.placeModel. The reply arrives in getResponse.
     */
    private fun sendRequestRegisterPlace(){
        if (requestRegisterPlace == null) {
            requestRegisterPlace = RegisterPlace()
        }
        requestRegisterPlace?.addObserver(this)
        requestRegisterPlace?.registerPlace(DataHolder.placeModel)
    }

    /**
     * The response text is not inspected. Any reply reaching this callback broadcasts 5 to the
     * stepper and sets DataHolder.checkRegisterPlace to 1.
     */
    override fun getResponse(response: String) {
        IntObserver.getInstance("StepperRegister").informObservers(5)
        DataHolder.checkRegisterPlace = 1
    }

    /**
     * Empties the three text fields and every contact and media list, notifying each existing
     * adapter. It then resets both ids, moves the province spinner back to its prompt and removes
     * the city adapter. The loaded province list is kept.
     */
    private fun clearForm(){
        requireView().findViewById<AppCompatEditText>(R.id.edtAddress).setText("")
        requireView().findViewById<AppCompatEditText>(R.id.edtPhone).setText("")
        requireView().findViewById<AppCompatEditText>(R.id.edtAddressLink).setText("")
        listItemPhone.clear()
        listPhone.clear()
        if (adapterPhone != null){
            adapterPhone!!.notifyDataSetChanged()
        }
        listSocialNetwork.clear()
        listItemSocial.clear()
        listTotalContact.clear()
        if (adapterSocial != null){
            adapterSocial!!.notifyDataSetChanged()
        }
        listItemMedia.clear()
        listMedia.clear()
        if (adapterUploadMedia != null){
            adapterUploadMedia!!.notifyDataSetChanged()
        }
        idCities = "-1"
        idProvinces = "-1"
        requireView().findViewById<Spinner?>(R.id.spinnerProvinces)?.setSelection(0)
        requireView().findViewById<Spinner?>(R.id.spinnerCities)?.setAdapter(null)
    }

    /**
     * Hides the soft keyboard for the address, link and phone fields in turn.
     */
    private fun closeKeyboard(){
        val imm = Beeyab.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().findViewById<AppCompatEditText>(R.id.edtAddress).windowToken,0)
        imm.hideSoftInputFromWindow(requireView().findViewById<AppCompatEditText>(R.id.edtAddressLink).windowToken,0)
        imm.hideSoftInputFromWindow(requireView().findViewById<AppCompatEditText>(R.id.edtPhone).windowToken,0)

    }

    /**
     * Resumes RegisterPlace retries when the page returns. onPause pauses them and onDestroyView
     * disables them, and no helper exists before the first submit.
     */
    override fun onResume() {
        super.onResume()
        if (requestRegisterPlace != null) {
            requestRegisterPlace?.resumeRetry()
        }
    }

    /**
     * Also removes the "deleteImage" media registration made in onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (requestRegisterPlace != null) {
            requestRegisterPlace?.disableRetry()
        }
        MediaObserver.getInstance("deleteImage").removeObserver(this)

    }

    override fun onPause() {
        super.onPause()
        if (requestRegisterPlace != null) {
            requestRegisterPlace?.pauseRetry()
        }

    }

    /**
     * A second MediaObserver callback that removes the item and its model from both media lists.
     * Unlike onUploadMedia, it refreshes the whole list instead of animating one row.
     */
    override fun setMediaItem(mediaItem: MediaItem) {
        listItemMedia.remove(mediaItem)
        listMedia.remove(mediaItem.uploadMediaModel)
        if (adapterUploadMedia != null) {
            adapterUploadMedia!!.notifyDataSetChanged()
        }
    }


}
