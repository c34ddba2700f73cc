/*
 * Shows top-level categories in a three-column grid, loaded page by page. The base class calls
 * setData once the view exists. setData sets the title, shows a waiting dialog and starts the lazy
 * loader, whose callback asks CategorySelection for each page. Results come back through
 * fillCategory and are appended to the inherited listCategory. A single adapter built on the first
 * page displays them. onDestroyView detaches the observer and resets the list and adapter, while
 * pause and resume forward to the retry controls.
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

class AllCategoryfragment : ShowAllCategoryFragment(), CategorySelection.GetCategoryAndSubCategory {
    private var adapter: RecyclerViewDataItemAdapter<out DataItemBase<*>>? = null
    private var categorySelection: CategorySelection? = null
    private val lazyLoaderHelper = LazyLoaderHelper()
    private var loadingDialog: Dialog? = null

    override fun setData() {
        val title: AppCompatTextView = view!!.findViewById(R.id.txtTitle)
        title.text = context!!.resources.getString(R.string.category)

        loadingDialog = BiyabUtils.showWaitingDialog(context!!)
        loadingDialog!!.show()
        getData()
    }

    private fun getData() {
        // One CategorySelection is kept across view recreations, but the observer is added again
        // each time because onDestroyView removes it.
        if (categorySelection == null) {
            categorySelection = CategorySelection()
        }
        categorySelection?.addObserver(this)
        lazyLoaderHelper.initAndStart(true,
            view!!.findViewById<RecyclerView>(R.id.recyclerView)) { page: Int ->
            categorySelection!!.loadCategory(page.toString())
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

    /**
     * Left empty because this screen only requests categories.
     */
    override fun fillSubCategory(listSubCategory: List<CategoryModel>?) {}


    override fun fillCategory(listCategory: List<CategoryModel>?) {
        setDataCategory(listCategory)
    }

    private fun setDataCategory(arrayList: List<CategoryModel>?) {
        // Every callback closes the dialog, so setData must have run first for this non-null
        // assertion to hold.
        loadingDialog!!.dismiss()
        // A null list ends lazy loading. The empty-state text shows only if nothing was loaded: a
        // null first page shows it, but a null third page after two loaded pages leaves the grid
        // as it is.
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
            // Only id, name, level and url are copied into a fresh model, so other fields of the
            // incoming items are not carried over.
            val category = CategoryModel()
            category.id = arrayList[i].id
            category.name = arrayList[i].name
            category.level = arrayList[i].level
            category.url = arrayList[i].url

            listCategory.add(AllCategoryItem(category))
        }

        // The first page builds the adapter over listCategory. Later pages add to that same list
        // and only notify.
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        } else if (null != view!!.findViewById<RecyclerView>(R.id.recyclerView)) {
            adapter = RecyclerViewDataItemAdapter.initializeGridRecyclerView(
                view!!.findViewById<RecyclerView>(R.id.recyclerView),
                3, listCategory
            )
        }
    }
}
