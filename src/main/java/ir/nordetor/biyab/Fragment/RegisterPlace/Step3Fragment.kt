/*
 * Runs one step of a place-registration flow. The user types a place name, browses a horizontal
 * list of top-level categories, drills into one to see its subcategories, and picks subcategories
 * into a grid of chosen ones. Setup runs on the first onPageShow. Category pages arrive through
 * the CategorySelection callbacks fillCategory and fillSubCategory, paged by lazyLoaderHelper, and
 * taps arrive through CategorySelectionObserver as onItemSelected and onItemRemoved. A valid
 * submit writes the name and the comma-joined chosen ids into DataHolder.placeModel and sends 3 on
 * the "StepperRegister" IntObserver channel, while -1 or -2 on that channel clears everything and
 * reloads the categories.
 */
package ir.nordetor.biyab.Fragment.RegisterPlace

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.DataItem.DataItemBase
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.LazyLoaderHelper
import ir.nordetor.biyab.ListItem.Category.CategoryItem
import ir.nordetor.biyab.ListItem.Category.MainCategoryItem
import ir.nordetor.biyab.ListItem.Category.SelectedCategoryItem
import ir.nordetor.biyab.Model.CategoryModel
import ir.nordetor.biyab.Observer.CategorySelectionObserver
import ir.nordetor.biyab.Observer.CategorySelectionObserver.SelectCategoryObserver
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.Observer.IntObserver.IntDataObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.CategorySelection

/**
 * Acts as three listeners at once: the stepper's int channel, the category web loader's result
 * callbacks, and the shared category tap observer.
 */
class Step3Fragment : ViewContainerFragment(), IntDataObserver,CategorySelection.GetCategoryAndSubCategory,
    SelectCategoryObserver {
    private lateinit var contentView: View
    /**
     * Adapter for the top-level category row, built on the first delivered page and afterwards
     * only notified, because it is bound to listCategory itself.
     */
    private var adapter: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var adapterSubCategory: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    /**
     * Adapter for the grid of chosen subcategories, bound to listSubCategorySelected.
     */
    private var adapterSubCategorySelected: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var listCategory: MutableList<CategoryItem> = mutableListOf()
    private val listSubCategory: MutableList<CategoryItem> = mutableListOf()
    /**
     * On-screen mirror of categorySelected: addCategorySelected appends to both lists, and
     * onItemRemoved removes from both.
     */
    private val listSubCategorySelected: MutableList<SelectedCategoryItem> = mutableListOf()
    private var categorySelection: CategorySelection? = null
    /**
     * One helper pages both the category list and the subcategory list, so starting subcategory
     * paging re-targets it to the other RecyclerView.
     */
    private var lazyLoaderHelper: LazyLoaderHelper = LazyLoaderHelper()
    /**
     * Chosen subcategory models whose ids become favorite_category on submit, and whose emptiness
     * blocks submitting.
     */
    private var categorySelected: MutableList<CategoryModel> = mutableListOf()
    /**
     * Set to 1 after the first onPageShow, so listeners are attached and the first category load
     * is started only once.
     */
    private var checkFragment = 0;

    /**
     * Unregisters from both channels joined in onViewCreated, and from the loader if one was ever
     * created by getDataCategory or getDataSubCategory.
     */
    override fun onDestroy() {
        super.onDestroy()
        IntObserver.getInstance("StepperRegister").removeObserver(this)
        if (categorySelection != null)
            categorySelection?.removeObserver(this)
        CategorySelectionObserver.getInstance().removeObserver(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The "StepperRegister" key must match the one used in onDataChanged's sender and in the
        // submit broadcast, or steps stop reacting to each other.
        IntObserver.getInstance("StepperRegister").addObserver(this)

        CategorySelectionObserver.getInstance().addObserver(this)

    }


    /**
     * Sets the category heading and makes both Enter in the name field and a tap on the rlLayout
     * container hide the soft keyboard.
     */
    private fun initilize() {
        requireView().findViewById<AppCompatTextView>(R.id.txtCategory).text = when {
            context != null -> resources.getString(R.string.important_category)
            else -> throw NullPointerException()
        }

        requireView().findViewById<AppCompatEditText>(R.id.edtNamePlace)
            .setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                    // Returning true consumes Enter so the field gets no further handling for it,
                    // and any other key returns false and is processed normally.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        closeKeyboard()
                        return true
                    }
                    return false
                }
            })

        requireView().findViewById<LinearLayout>(R.id.rlLayout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    closeKeyboard()
                }
            })


    }

    private fun closeKeyboard() {
        // Takes the input service from Beeyab.currentActivity rather than this fragment's host,
        // and hides the keyboard using the window token of the name field.
        val imm = Beeyab.currentActivity
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(
            requireView().findViewById<AppCompatEditText>(R.id.edtNamePlace).windowToken,
            0
        )
    }

    /**
     * Attaches the submit handler. The when checks run top to bottom, and the first failing rule
     * shows its message and returns, so later rules may assume the earlier ones passed.
     */
    private fun onClick() {
        "[^0-9]".toRegex()
        requireView().findViewById<RelativeLayout>(R.id.fabOk)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    when {
                        requireView().findViewById<AppCompatEditText>(R.id.edtNamePlace).text.toString() == "" -> {
                            requireView().findViewById<AppCompatEditText>(R.id.edtNamePlace).error =
                                when {
                                    context != null -> resources.getString(R.string.error_name_place)
                                    else -> throw NullPointerException()
                                }
                            return
                        }
                        // Spaces are stripped before the digit test, so "12 34" becomes "1234" and
                        // is rejected. A name of only spaces also strips to "" and counts as
                        // numeric here.
                        isNumeric(
                            requireView().findViewById<AppCompatEditText>(R.id.edtNamePlace).text.toString().replace(" ", "")
                        ) -> {
                            Toast.makeText(
                                context,
                                when {
                                    context != null -> resources.getString(R.string.error_place_name_number)
                                    else -> throw NullPointerException()
                                }, Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        // Splitting on a single space, "Cafe" gives one piece and is rejected,
                        // while "Cafe Roma" gives two and passes. Doubled spaces add empty pieces,
                        // so "a  b" yields three.
                        requireView().findViewById<AppCompatEditText>(R.id.edtNamePlace).text.toString().split(" ").size<2 ->
                        {
                            Toast.makeText(
                                context,
                                when {
                                    context != null -> resources.getString(R.string.error_place_name_)
                                    else -> throw NullPointerException()
                                }, Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        // Counts characters of the raw text, spaces included, so a 61-character
                        // name fails.
                        requireView().findViewById<AppCompatEditText>(R.id.edtNamePlace).text.toString().toCharArray().size > 60 ->
                        {
                            Toast.makeText(
                                context,
                                when {
                                    context != null -> resources.getString(R.string.error_place_name_size)
                                    else -> throw NullPointerException()
                                }, Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        // Catches exactly one word followed by one trailing space: "Cafe " splits
                        // into ["Cafe", ""], so it has two pieces with an empty second one.
                        requireView().findViewById<AppCompatEditText>(R.id.edtNamePlace).text.toString().split(" ").size>1 &&
                        requireView().findViewById<AppCompatEditText>(R.id.edtNamePlace).text.toString().split(" ").get(1).replace(" ","") =="" &&
                                requireView().findViewById<AppCompatEditText>(R.id.edtNamePlace).text.toString().split(" ").size==2 ->
                        {
                            Toast.makeText(
                                context,
                                when {
                                    context != null -> resources.getString(R.string.error_place_name_)
                                    else -> throw NullPointerException()
                                }, Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        // A name alone is not enough, and at least one subcategory must be in
                        // categorySelected.
                        categorySelected.size == 0 -> {
                            Toast.makeText(
                                context,
                                when {
                                    context != null -> resources.getString(R.string.error_selected_category)
                                    else -> throw NullPointerException()
                                }, Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        else -> {
                            DataHolder.placeModel.name = requireView().findViewById<AppCompatEditText>(R.id.edtNamePlace).text.toString()
                            // Joins ids with commas and no trailing separator. For example, ids 5
                            // and 9 give "5,9", and a single id 5 gives "5".
                            var s = ""
                            for (i in categorySelected.indices) {
                                if (i == categorySelected.size - 1)
                                    s += categorySelected[i].id
                                else
                                    s += categorySelected[i].id + ","
                            }
                            DataHolder.placeModel.favorite_category = s



                            // Broadcasting 3 on the stepper channel reports this step as finished.
                            // onDataChanged ignores that value, so this fragment does not reset
                            // itself.
                            IntObserver.getInstance("StepperRegister").informObservers(3)
                        }
                    }
                }
            })
    }

    /**
     * Counts characters that Character.isDigit accepts, which includes Unicode digits beyond
     * ASCII, and compares with the length. An empty string gives 0 == 0 and returns true.
     */
    private fun isNumeric(str: String): Boolean {
        val yourNumber: Int = str.toCharArray().count { Character.isDigit(it) }
        return yourNumber == str.toCharArray().size
    }

    override fun onDataChanged(intData: Int) {
        // Only -1 and -2 trigger a full reset, and every other value is ignored.
        if (intData == -1 || intData == -2) {
            requireView().findViewById<AppCompatEditText>(R.id.edtNamePlace).setText("")
            requireView().findViewById<AppCompatTextView>(R.id.txtSubCategory).text = ""
            // The category list is cleared and the adapter notified before paging restarts, so
            // fresh pages append to an empty list instead of after stale items.
            listCategory.clear()
            adapter?.notifyDataSetChanged() ?: throw NullPointerException()
            getDataCategory()
            listSubCategory.clear()
            adapterSubCategory?.notifyDataSetChanged() ?: throw NullPointerException()
            categorySelected.clear()
            listSubCategorySelected.clear()
            adapterSubCategorySelected?.notifyDataSetChanged() ?: throw NullPointerException()
            // Hides the chosen-items panel, matching the now empty listSubCategorySelected.
            requireView().findViewById<RelativeLayout>(R.id.rlSelectedCategory).visibility = View.GONE


        }

    }

    /**
     * Creates the loader on first use, subscribes to its callbacks, then starts lazy paging on the
     * category RecyclerView. Each page request passes the helper's value i as a string to
     * loadCategory.
     */
    private fun getDataCategory() {

        if (categorySelection == null)
            categorySelection = CategorySelection()
        categorySelection?.addObserver(this)

        lazyLoaderHelper.initAndStart(
            false,
            requireView().findViewById<RecyclerView>(R.id.recyclerViewFavorit)
        ) { i -> categorySelection?.loadCategory(i.toString()) ?: throw NullPointerException() }
    }

    /**
     * Same pattern as getDataCategory, but the page request also carries the tapped category's id,
     * captured when the paging starts.
     */
    private fun getDataSubCategory(idCategory: String) {
        if (categorySelection == null)
            categorySelection = CategorySelection()
        categorySelection?.addObserver(this)

        lazyLoaderHelper.initAndStart(
            false,
            requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategory)
        ) { i ->
            categorySelection?.loadSubCategory(i.toString(), idCategory)
                ?: throw NullPointerException()
        }
    }


    override val viewRes: Int get() {
        return R.layout.fragment_register_place_step3
    }

    /**
     * Deferring setup to the first show, rather than onViewCreated, means no request is sent until
     * the step is actually displayed.
     */
    override fun onPageShow() {
        if (checkFragment == 0) {
            initilize()
            onClick()
            getDataCategory()
            checkFragment = 1

        }
    }

    /**
     * Results may be null, which setDataCategory treats as the end of paging.
     */
    override fun fillCategory(listCategory: MutableList<CategoryModel>?) {
        setDataCategory(listCategory)
    }


    override fun fillSubCategory(listSubCategory: MutableList<CategoryModel>?) {
        setSubCategory(listSubCategory)
    }

    /**
     * A null page tells the helper that paging has finished and adds nothing. Otherwise the helper
     * is told the load arrived before the items are appended.
     */
    private fun setSubCategory(list: MutableList<CategoryModel>?) {
        when {
            list == null -> {
                lazyLoaderHelper.finishedLazyLoading()
                return
            }
            else -> {
                lazyLoaderHelper.serviceLoaded()
            }
        }

        for (i in list.indices) {
            val model = CategoryModel()
            model.id = list[i].id
            model.name = list[i].name
            // Level "4" marks these as subcategories, so onItemSelected sends a tap on them to the
            // selection branch instead of drilling down again.
            model.level = "4"
            model.url = list[i].url
            listSubCategory.add(MainCategoryItem(model))
        }
        if (adapterSubCategory != null) {
            adapterSubCategory?.notifyDataSetChanged()
        } else {
            // The adapter is built once over listSubCategory, and later pages and clears reuse it
            // through notifyDataSetChanged.
            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewSubCategory) != null) {
                adapterSubCategory =
                    RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(
                        requireView().findViewById(R.id.recyclerViewSubCategory),
                        listSubCategory
                    )
            }
        }
    }

    /**
     * The null check ends paging as in setSubCategory, but here serviceLoaded is called only after
     * the items are added and the adapter refreshed.
     */
    private fun setDataCategory(list: MutableList<CategoryModel>?) {
        when {
            list == null -> {
                lazyLoaderHelper.finishedLazyLoading()
                return
            }
            else ->

                for (i in list.indices) {
                    val category = CategoryModel()
                    category.id = list[i].id
                    category.name = list[i].name
                    // Level "3" marks top-level categories, and onItemSelected and onItemRemoved
                    // branch on this value.
                    category.level = "3"
                    category.url = list[i].url
                    listCategory.add(MainCategoryItem(category))
                }
        }

        if (adapter != null) {
            adapter?.notifyDataSetChanged()
        } else
            adapter = RecyclerViewDataItemAdapter.initializeHorrizentalRecyclerView(
                requireView().findViewById(R.id.recyclerViewFavorit),
                listCategory
            )
        lazyLoaderHelper.serviceLoaded()
    }


    override fun onItemSelected(categoryModel: CategoryModel) {
        closeKeyboard()
        // A level "3" tap shows the category name as the subcategory heading, empties the old
        // subcategories, and starts paging that category's children. The next delivered page
        // refreshes the list.
        if (categoryModel.level == "3") {
            requireView().findViewById<AppCompatTextView?>(R.id.txtSubCategory)?.text =
                categoryModel.name
            listSubCategory.clear()
            getDataSubCategory(categoryModel.id)

        } else {
            // Skips the tap when any chosen item already has this id, matched against either its
            // id or its dataKey_id. The contains check then compares by model equality.
            var alreadySelected = false
            for (l in categorySelected.indices) {
                if (categoryModel.id.equals(categorySelected[l].id) || categoryModel.id.equals(categorySelected[l].dataKey_id))
                    alreadySelected = true
            }
            if (!alreadySelected) {
                if (!categorySelected.contains(categoryModel)) {
                    categorySelected.add(categoryModel)
                    addCategorySelected(categoryModel)
                }
            }
        }
    }

    override fun onItemRemoved(categoryModel: CategoryModel) {
        closeKeyboard()
        // Removing a top-level category does nothing, and only items with level "-1" change the
        // selection.
        if (categoryModel.level == "3") {

        } else {
            if (categoryModel.level == "-1") {
                // Removes the first shown chosen item whose id or dataKey_id equals the removed
                // id. The break stops the loop right after removeAt, so indices are never used
                // after the list shrinks.
                for (k in listSubCategorySelected.indices) {
                    if (listSubCategorySelected[k].categoryModel.id == categoryModel.id || listSubCategorySelected[k].categoryModel.dataKey_id == categoryModel.id) {
                        listSubCategorySelected.removeAt(k)
                        adapterSubCategorySelected?.notifyDataSetChanged()
                            ?: throw NullPointerException()
                        break
                    }
                }
                // When the last chosen item is gone the panel is hidden. categorySelected is then
                // trimmed by equality, so that list and the visible one stay in step.
                if (listSubCategorySelected.size == 0)
                    requireView().findViewById<RelativeLayout>(R.id.rlSelectedCategory).visibility = View.GONE
                categorySelected.remove(categoryModel)
            }
        }
    }

    /**
     * Shows the chosen panel, appends the item, and on first use builds a three-column grid
     * adapter over listSubCategorySelected. Later calls only notify that adapter.
     */
    private fun addCategorySelected(categoryModel: CategoryModel) {
        requireView().findViewById<RelativeLayout>(R.id.rlSelectedCategory).visibility = View.VISIBLE
        listSubCategorySelected.add(SelectedCategoryItem(categoryModel))
        if (adapterSubCategorySelected != null) {
            adapterSubCategorySelected?.notifyDataSetChanged()
        } else {
            if (requireView().findViewById<RecyclerView?>(R.id.recyclerViewSubCategory) != null) {
                val mStaggeredLayoutManager =
                    StaggeredGridLayoutManager(
                        3,
                        StaggeredGridLayoutManager.VERTICAL
                    )
                adapterSubCategorySelected =
                    RecyclerViewDataItemAdapter.initializeGridRecyclerView(
                        requireView().findViewById(R.id.recyclerViewSubCategorySelected),
                        3,
                        listSubCategorySelected
                    )
            }
        }
    }
}
