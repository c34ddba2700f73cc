/*
 * A filter screen that edits distance, a rating range and a set of chosen categories, then hands
 * the result to FilterObserver. initialize() takes a working FilterModel from FilterObserver's
 * current data (or a new one), puts its values into the widgets and rebuilds the chosen-category
 * grid from it. Category pages arrive through CategorySelection callbacks driven by two
 * LazyLoaderHelper instances. Choosing a level "3" category loads its subcategories, and choosing
 * any other item adds it to the grid. categorySelected and listSubCategorySelected are kept in
 * step, and fabOk joins categorySelected into the filter before publishing and popping the back
 * stack.
 */
package ir.nordetor.biyab.Fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.SeekBar

import androidx.fragment.app.Fragment

import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.DataItem.DataItemBase

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.LazyLoaderHelper
import ir.nordetor.biyab.ListItem.Category.CategoryItem
import ir.nordetor.biyab.ListItem.Category.MainCategoryItem
import ir.nordetor.biyab.ListItem.Category.SelectedCategoryItem
import ir.nordetor.biyab.Model.CategoryModel
import ir.nordetor.biyab.Model.FilterModel
import ir.nordetor.biyab.Observer.CategorySelectionObserver
import ir.nordetor.biyab.Observer.FilterObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.UiWebServiceHelper.CategorySelection

import kotlinx.android.synthetic.main.fragment_filter.*

class FilterFragment : Fragment(), FilterObserver.SetFilter, CategorySelection.GetCategoryAndSubCategory,
        CategorySelectionObserver.SelectCategoryObserver {

    private var contentView: View? = null

    // Working filter. It is null until initialize() sets it, and every listener dereferences it
    // with !!, so initialize() must run before setOnClick() attaches them.
    private var filterModel: FilterModel? = null

    // Main-category items shown in recyclerViewFavorit, each tagged level "3". Each loaded page is
    // appended, and the list is never cleared.
    private val listCategory = mutableListOf<CategoryItem>()

    // Subcategory items for the main category chosen last. onItemSelected clears it before loading
    // another category's pages.
    private val listSubCategory: MutableList<CategoryItem> = mutableListOf()
    // Grid items for the chosen categories. Each entry mirrors a model in categorySelected, and
    // onItemRemoved drops the matching entry from both.
    private val listSubCategorySelected: MutableList<SelectedCategoryItem> = mutableListOf()

    private var page = 1

    // Bound to listCategory the first time a page arrives. Later pages only notify it.
    private var adapter: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null

    private var adapterSubCategorySelected: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null

    private var adapterSubCategory: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null

    // Replaced by the fragment arguments in onCreateView. The keys "typeFilter" and
    // "typeDisableFilter" are read from it later.
    private var bundle = Bundle()

    /**
     * Loads category pages lazily into the recycler view.
     */
    private val lazyLoaderHelper = LazyLoaderHelper()

    /**
     * Loads subcategory pages lazily into their own recycler view.
     */
    private val lazyLoaderHelperSubCategory = LazyLoaderHelper()

    // Created on first use by getCategoryMain or getDataSubCategory and shared by both lists. Its
    // results come back through fillCategory and fillSubCategory.
    private var categorySelection: CategorySelection? = null

    // Chosen category models. fabOk joins their ids into filterModel.category.
    private var categorySelected: MutableList<CategoryModel> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        contentView = inflater.inflate(R.layout.fragment_filter, container, false)
        // Throws if the fragment was created without arguments.
        bundle = arguments!!
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration here is paired with removal in onDestroyView.
        FilterObserver.getInstance().addObserver(this)
        CategorySelectionObserver.getInstance().addObserver(this)
        initialize()
        setOnClick()
    }

    private fun initialize() {

        // Starts from copy() of the observer's stored filter, or from a fresh FilterModel when
        // none is stored.
        filterModel =
                if (FilterObserver.getInstance().data != null) FilterObserver.getInstance().data!!.copy() else FilterModel()

        // Needs filterModel set, because it reads favorite_categories from it.
        setCategoryPlace()
        setInitiateDataFilter()

        // For "filterListPlace" the category section is hidden and no category pages are
        // requested.
        if (bundle.getString("typeFilter").equals("filterListPlace")) {
            layCategoryFilter.visibility = View.GONE
        } else {
            getCategoryMain()
        }


        // Typing keeps filterModel.distance as the raw text. Seek-bar moves also fire this
        // watcher, since they call setText.
        txtDistance.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                filterModel!!.distance = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    @SuppressLint("SetTextI18n")
    private fun setInitiateDataFilter() {
        // The text fields show the stored values before clamping. With maxRate "7", for example,
        // toRate shows "7" while the pin and the model are set to "5". toFloat() and toInt() throw
        // on non-numeric values.
        txtDistance.setText(filterModel!!.distance)
        fromRate.text = filterModel!!.minRate
        toRate.text = filterModel!!.maxRate
        if (filterModel!!.minRate.toFloat() >= 5) filterModel!!.minRate = "5"
        if (filterModel!!.maxRate.toFloat() >= 5) filterModel!!.maxRate = "5"
        rangeBarRate.setRangePinsByValue(filterModel!!.minRate.toFloat(), (filterModel!!.maxRate.toFloat()))
        // The bar is zero-based while distance starts at 1: distance "10" gives progress 9, and
        // onProgressChanged adds the 1 back.
        seekBarDistance.progress = filterModel!!.distance.toInt() - 1
    }

    private fun setOnClick() {
        layout.setOnClickListener { closeKeyboard() }

        // The pin values are strings and are stored in the model as they arrive.
        rangeBarRate.setOnRangeBarChangeListener { _, _, _, leftPinValue, rightPinValue ->
            closeKeyboard()
            filterModel!!.minRate = leftPinValue
            filterModel!!.maxRate = rightPinValue
            fromRate.text = leftPinValue
            toRate.text = rightPinValue
        }

        seekBarDistance.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 0 maps to distance 1, so the bar can never produce a distance below 1.
                val value = progress + 1
                txtDistance.setText(value.toString())
                filterModel!!.distance = txtDistance.text.toString()
                closeKeyboard()
            }
        })

        fabOk.setOnClickListener {
            // Throws if "typeFilter" is missing from the arguments.
            filterModel!!.statusFilter = bundle.getString("typeFilter")!!
            var strCategory = ""
            // Joins the ids with commas and no trailing comma. Ids 12 and 40 give "12,40", and an
            // empty selection gives "".
            for (i in 0 until categorySelected.size) {
                if (i == (categorySelected.size - 1)) {
                    strCategory += categorySelected[i].id
                } else {
                    strCategory += categorySelected[i].id + ","
                }
            }
            filterModel!!.category = strCategory
            filterModel!!.favorite_categories = categorySelected
            // Observers receive the filter before this screen is popped.
            FilterObserver.getInstance().informObservers(filterModel)
            Beeyab.fragmentManagerV4.popBackStack()
        }

        fabCancel.setOnClickListener {
            // Cancel drops every edit. It publishes a fresh FilterModel whose status comes from
            // "typeDisableFilter".
            filterModel = FilterModel()
            filterModel!!.statusFilter = bundle.getString("typeDisableFilter")!!
            FilterObserver.getInstance().informObservers(filterModel)
            Beeyab.fragmentManagerV4.popBackStack()
        }
    }

    // Hides the soft keyboard through the window token of txtDistance.
    private fun closeKeyboard() {
        val inputManager = Beeyab.currentActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        inputManager.hideSoftInputFromWindow(
                txtDistance.windowToken, 0
        )
    }

    // Each page the loader asks for is passed as a string to loadCategory, and the answer returns
    // through fillCategory. addObserver runs on every call.
    private fun getCategoryMain() {
        if (categorySelection == null) {
            categorySelection = CategorySelection()
        }
        categorySelection?.addObserver(this)
        lazyLoaderHelper.initAndStart(
                false,
                recyclerViewFavorit
        ) { pageNumber: Int ->
            categorySelection!!.loadCategory(
                    pageNumber.toString()
            )
        }
    }

    // Restarts the subcategory loader for the given category id each time a level "3" item is
    // chosen.
    private fun getDataSubCategory(idCategory: String?) {
        if (categorySelection == null) {
            categorySelection = CategorySelection()
        }
        categorySelection?.addObserver(this)
        // Subcategories page in their own list, re-initialised for the chosen category.
        lazyLoaderHelperSubCategory.initAndStart(false, recyclerViewSubCategory
        ) { pageNumber: Int ->
            categorySelection!!.loadSubCategory(pageNumber.toString(), idCategory)
        }
    }

    override fun fillCategory(listCategory: MutableList<CategoryModel>?) {
        setDataCategory(listCategory)
    }

    override fun fillSubCategory(listSubCategory: MutableList<CategoryModel>?) {
        setSubCategory(listSubCategory)
    }

    // A null page ends lazy loading. Otherwise each model is copied into a new CategoryModel
    // tagged level "4", keeping id, name and url.
    private fun setSubCategory(listSubCategory: MutableList<CategoryModel>?) {
        if (listSubCategory == null) {
            lazyLoaderHelperSubCategory.finishedLazyLoading()
            return
        }
        lazyLoaderHelperSubCategory.serviceLoaded()
        for (i in 0 until listSubCategory.size) {
            val mainCategoryModel = CategoryModel()
            mainCategoryModel.id = listSubCategory[i].id
            mainCategoryModel.name = listSubCategory[i].name
            mainCategoryModel.level = "4"
            mainCategoryModel.url = listSubCategory[i].url
            this.listSubCategory.add(MainCategoryItem(mainCategoryModel))
        }
        // The adapter is created once, bound to this.listSubCategory. Later pages only notify it,
        // and creation is skipped while the view is gone.
        if (adapterSubCategory != null) {
            adapterSubCategory!!.notifyDataSetChanged()
        } else {
            if (recyclerViewSubCategory != null)
                adapterSubCategory = RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(
                        recyclerViewSubCategory,
                        this.listSubCategory
                )
        }
    }

    // Tags each main category level "3", which is how onItemSelected tells main categories from
    // subcategories.
    private fun setDataCategory(listCategory: MutableList<CategoryModel>?) {
        if (listCategory == null) {
            lazyLoaderHelper.finishedLazyLoading()
            return
        }
        for (i in 0 until listCategory.size) {
            val mainCategoryModel = CategoryModel()
            mainCategoryModel.id = listCategory[i].id
            mainCategoryModel.name = listCategory[i].name
            mainCategoryModel.level = "3"
            mainCategoryModel.url = listCategory[i].url
            this.listCategory.add(MainCategoryItem(mainCategoryModel))
        }
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        } else {
            if (recyclerViewSubCategory != null)
                adapter = RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(
                        recyclerViewFavorit,
                        this.listCategory
                )
        }
        // Here the loader is told a page loaded only after the items are added, whereas
        // setSubCategory tells it first.
        lazyLoaderHelper.serviceLoaded()
    }

    override fun applyFilter(filter: FilterModel) {


    }

    // Unregisters from both observers and stops retries in categorySelection.
    override fun onDestroyView() {
        super.onDestroyView()
        FilterObserver.getInstance().removeObserver(this)
        if (categorySelection != null) categorySelection?.disableRetry()
        CategorySelectionObserver.getInstance().removeObserver(this)
    }

    // Retries stop while paused and resume in onResume.
    override fun onPause() {
        super.onPause()
        if (categorySelection != null) categorySelection?.disableRetry()
    }

    override fun onResume() {
        super.onResume()
        if (categorySelection != null) categorySelection?.resumeRetry()
    }

    // A level "3" item opens its subcategories. Any other item is added unless its id equals an
    // existing selection's id or dataKey_id. For example, if an item with id "8" is already
    // chosen, tapping it again changes nothing.
    override fun onItemSelected(categoryModel: CategoryModel) {
        if (categoryModel.level != "3") {
            var flagIsContain = false
            for (i in 0 until (categorySelected.size)) {
                if (categoryModel.id.equals(categorySelected[i].id) ||
                        categoryModel.id.equals(categorySelected[i].dataKey_id)) {
                    flagIsContain = true
                    break
                }
            }
            if (!flagIsContain &&
                    !categorySelected.contains(categoryModel)) {
                categorySelected.add(categoryModel)
                addCategorySelected(categoryModel)
            }
        } else {
            // The subcategory list is emptied here, but its adapter is only notified when the next
            // page arrives.
            txtSubCategory?.text = categoryModel.name
            listSubCategory.clear()
            getDataSubCategory(categoryModel.id)
        }
    }

    // Only level "-1" removals change state. Level "3" and every other level are ignored.
    override fun onItemRemoved(categoryModel: CategoryModel) {
        if (categoryModel.level == "3") {

        } else if (categoryModel.level == "-1") {
            for (i in 0 until (listSubCategorySelected.size)) {
                if (listSubCategorySelected[i].categoryModel.id ==
                        categoryModel.id ||
                        listSubCategorySelected[i].categoryModel.dataKey_id ==
                        categoryModel.id) {
                    // Removal stops at the first match because the indices shift after removeAt.
                    listSubCategorySelected.removeAt(i)
                    adapterSubCategorySelected!!.notifyDataSetChanged()
                    break
                }
            }
            // The grid section is hidden once nothing is chosen.
            if (listSubCategorySelected.size == 0) {
                rlSelectedCategory.visibility = View.GONE
            }
            // Removal from categorySelected uses equals on the passed model, unlike the id and
            // dataKey_id match used for the grid.
            categorySelected.remove(categoryModel)
        }
    }

    // Shows the section and adds a grid item. The three-column grid adapter is created on the
    // first add and notified after that.
    private fun addCategorySelected(categoryModel: CategoryModel) {
        rlSelectedCategory.visibility = View.VISIBLE
        listSubCategorySelected.add(
                SelectedCategoryItem(
                        categoryModel
                )
        )
        if (adapterSubCategorySelected != null) {
            adapterSubCategorySelected!!.notifyDataSetChanged()
        } else {
            if (recyclerViewSubCategory != null)
                adapterSubCategorySelected = RecyclerViewDataItemAdapter.initializeGridRecyclerView(
                        recyclerViewSubCategorySelected,
                        3,
                        listSubCategorySelected
                )
        }
    }

    // Rebuilds the selection from the stored favorite_categories, keeping only id and name and
    // tagging each level "4". Both lists are filled so that fabOk sends these categories again
    // unless they are removed.
    private fun setCategoryPlace() {
        val favoriteCategories = filterModel?.favorite_categories
        if (favoriteCategories != null) {
            if (favoriteCategories.size > 0)
                rlSelectedCategory?.visibility = View.VISIBLE
            for (index in 0 until favoriteCategories.size) {
                var categoryModel = CategoryModel()
                categoryModel.id = favoriteCategories[index].id
                categoryModel.name = favoriteCategories[index].name
                categoryModel.level = "4"
                listSubCategorySelected.add(SelectedCategoryItem(categoryModel))
                categorySelected.add(categoryModel)
            }
        }

        if (adapterSubCategorySelected != null) {
            adapterSubCategorySelected!!.notifyDataSetChanged()
        } else {
            // The grid adapter is only created when there is at least one item to show.
            if (recyclerViewSubCategory != null && listSubCategorySelected.size > 0)
                adapterSubCategorySelected = RecyclerViewDataItemAdapter.initializeGridRecyclerView(
                        recyclerViewSubCategorySelected,
                        3,
                        listSubCategorySelected
                )
        }
    }
}
