/*
 * Shows the subcategories of one category in a three-column grid, loaded page by page. The
 * parent's id and title come from the fragment arguments. setData, called by the base class after
 * the view is created, shows a waiting dialog. getData then sets the title and starts the lazy
 * loader, whose callback requests each page of subcategories for that id. Results arrive through
 * fillSubCategory and are appended to the inherited listCategory behind one adapter. onDestroyView
 * detaches the observer and resets the list and adapter, and pause and resume forward to the retry
 * controls.
 */
package ir.nordetor.biyab.Fragment.Category

import android.app.Dialog
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter
import com.talrafen.listtools.ListTools.DataItem.DataItemBase

import ir.nordetor.biyab.Helper.LazyLoaderHelper
import ir.nordetor.biyab.ListItem.Category.AllCategoryItem
import ir.nordetor.biyab.Model.CategoryModel
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.UiWebServiceHelper.CategorySelection

class AllSubCategoryfragment : ShowAllCategoryFragment(), CategorySelection.GetCategoryAndSubCategory {
    private var adapter: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var categorySelection: CategorySelection? = null
    private val lazyLoaderHelper = LazyLoaderHelper()
    private var loadingDialog: Dialog? = null

    override fun setData() {
        loadingDialog = BiyabUtils.showWaitingDialog(context!!)
        loadingDialog!!.show()
        getData()
    }

    private fun getData() {
        // Precondition: arguments must be set, and must hold "categoryId"; otherwise the non-null
        // assertion in the page callback throws on the first load.
        val bundle = arguments!!
        (view!!.findViewById(R.id.txtTitle) as AppCompatTextView).text = bundle.getString("categoryTitle")

        // The existing CategorySelection is reused when the view is recreated, and the observer is
        // re-added because onDestroyView removed it.
        if (categorySelection == null) {
            categorySelection = CategorySelection()
        }
        categorySelection?.addObserver(this)
        lazyLoaderHelper.initAndStart(true,
            view!!.findViewById<RecyclerView>(R.id.recyclerView)) { page: Int ->
            categorySelection!!.loadSubCategory(
                page.toString(),
                bundle.getString("categoryId")!!
            )
        }
    }

    /**
     * Empty because this screen only requests subcategories.
     */
    override fun fillCategory(listCategory: List<CategoryModel>?) {
    }

    override fun fillSubCategory(listSubCategory: List<CategoryModel>?) {
        setDataSubcategory(listSubCategory)
    }

    private fun setDataSubcategory(arrayList: List<CategoryModel>?) {
        // Every result closes the dialog, including a null one, which relies on setData having
        // created it before any load.
        loadingDialog!!.dismiss()
        // A null list stops lazy loading. The empty-state text appears only when no page has
        // loaded yet, so a null first page shows it while a null later page keeps the existing
        // grid.
        if (arrayList == null) {
            if (listCategory.size == 0) {
                val txtNothing: AppCompatTextView? = view!!.findViewById(R.id.txtNothing)
                txtNothing?.visibility = View.VISIBLE
            }
            lazyLoaderHelper.finishedLazyLoading()
            return
        }
        lazyLoaderHelper.serviceLoaded()

        for (i in arrayList.indices) {
            // Each item is rebuilt from only id, name, level and url, so other fields of the
            // incoming model are not kept.
            val category = CategoryModel()
            category.id = arrayList[i].id
            category.name = arrayList[i].name
            category.level = arrayList[i].level
            category.url = arrayList[i].url

            listCategory.add(AllCategoryItem(category))
        }

        // The first page creates the adapter over listCategory. Later pages mutate that list and
        // just notify.
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        } else if (null != view!!.findViewById<RecyclerView>(R.id.recyclerView)) {
            adapter = RecyclerViewDataItemAdapter.initializeGridRecyclerView(
                view!!.findViewById<RecyclerView>(R.id.recyclerView),
                3, listCategory
            )
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        categorySelection?.removeObserver(this)
        categorySelection?.disableRetry()
        // A new view loads again from page 1 into a new adapter.
        adapter = null
        listCategory.clear()
    }

    override fun onPause() {
        super.onPause()
        categorySelection?.pauseRetry()
    }

    override fun onResume() {
        super.onResume()
        categorySelection?.resumeRetry()
    }
}
