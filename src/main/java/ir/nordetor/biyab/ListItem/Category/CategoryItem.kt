/*
 * Binds one category row: it shows a shortened name and a round image. On click it either opens a
 * category screen or toggles the category in the shared CategorySelectionObserver, and the model's
 * level string decides which. While shown, the row observes that selection and redraws its
 * selected marker on each change. A companion flag shared by every row drops clicks that arrive
 * within 200 ms of an accepted one.
 */
package ir.nordetor.biyab.ListItem.Category

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Fragment.Category.AllSubCategoryfragment
import ir.nordetor.biyab.Fragment.Category.ShowPlaceListCategoryFragment
import ir.nordetor.biyab.ListItem.SyntheticDataItem
import ir.nordetor.biyab.Model.CategoryModel
import ir.nordetor.biyab.Observer.CategorySelectionObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.ChangerFragment
import ir.nordetor.biyab.Tools.DataHolder

import java.util.concurrent.atomic.AtomicBoolean

open class CategoryItem(var categoryModel: CategoryModel, resId: Int) : SyntheticDataItem<Any>(resId), CategorySelectionObserver.SelectCategoryObserver {


    /**
     * Set from the level just before onClickItem runs: true for level "4", which adds or removes,
     * and false for level "3", which makes an exclusive pick.
     */
    private var multiSelect = false

    override fun initializeView(view: View?) {
        val txtTitle = containerView.findViewById<AppCompatTextView>(R.id.txtTitle)
        val categoryImage = containerView.findViewById<AppCompatImageView>(R.id.categoryImage)
        // Names over 22 characters are cut to their first 20 plus " ...", so a 25-character name
        // shows 20 characters and the ellipsis, while names of 21 or 22 characters stay whole.
        if (categoryModel.name.toCharArray().size > 22) {
            var nameTxt = ""
            var i = 0
            for (s in categoryModel.name.toCharArray()) {
                if (i < 20) {
                    nameTxt += categoryModel.name.toCharArray()[i]
                }
                i++
            }
            txtTitle.text = "$nameTxt ..."
        } else {
            txtTitle.text = categoryModel.name
        }

        BiyabUtils.loadImageCircleCategory(categoryImage, categoryModel.url, R.drawable.circle_white_)
        val rlMain = containerView.findViewById<LinearLayout>(R.id.layCategory)
        rlMain.setOnClickListener {

            // Only the first click wins the flag, and the delayed reset reopens it 200 ms later.
            // Because the flag lives in the companion, a tap on any other category row in that
            // window is ignored too.
            if (checkClicked.compareAndSet(false, true)) {
                Beeyab.handler.postDelayed({
                    checkClicked.set(false)
                }, 200)


                // A level outside "0" to "4" makes the click do nothing beyond holding the flag.
                when (categoryModel.level) {
                    "0" -> {//zir shakheha
                        // Level "0" records both the parent's name and its own in DataHolder
                        // before opening the place list, while level "2" below records only the
                        // second level.
                        DataHolder.categoryLevel1 = categoryModel.parent_name
                        DataHolder.categoryLevel2 = categoryModel.name
                        val bundle = Bundle()
                        bundle.putString("idLevel2", categoryModel.id)
                        bundle.putString("nameCategory1", "")//move to empty
                        bundle.putString("nameCategory2", categoryModel.name)
                        val fragment = ShowPlaceListCategoryFragment()
                        fragment.arguments = bundle
                        ChangerFragment.replaceFragmentsWithfadeAnimation(fragment)
                    }
                    "1" -> {//main 1
                        val bundle = Bundle()
                        bundle.putString("categoryId", categoryModel.id)
                        bundle.putString("categoryTitle", categoryModel.name)
                        DataHolder.categoryLevel1 = categoryModel.name
                        val categoryfragment = AllSubCategoryfragment()
                        categoryfragment.arguments = bundle
                        ChangerFragment.replaceFragmentsWithfadeAnimation(categoryfragment)
                    }
                    "2" -> {//main2
                        DataHolder.categoryLevel2 = categoryModel.name
                        val bundle = Bundle()
                        bundle.putString("idLevel2", categoryModel.id)
                        bundle.putString("nameCategory1", "")//move to empty
                        bundle.putString("nameCategory2", categoryModel.name)
                        val fragment = ShowPlaceListCategoryFragment()
                        fragment.arguments = bundle
                        ChangerFragment.replaceFragmentsWithfadeAnimation(fragment)
                    }
                    "3" -> {//انتخاب تکی دسته بندی
                        multiSelect = false
                        onClickItem()
                    }
                    "4" -> { //انتخاب چند گانه به همراه حذف
                        multiSelect = true
                        onClickItem()
                    }
                }

            }

        }
    }


    override fun onShowItem() {
        super.onShowItem()
        // Registering here and unregistering in onHideItem keeps only shown rows as observers, and
        // checkSelection then syncs the marker with any selection made while the row was off
        // screen.
        CategorySelectionObserver.getInstance().addObserver(this)
        checkSelection()
    }

    override fun onHideItem() {
        super.onHideItem()
        CategorySelectionObserver.getInstance().removeObserver(this)
    }

    private fun onClickItem() {
        // An unselected model is added, next to others in multi mode or replacing them in single
        // mode. A model already selected is removed only in multi mode, so in single mode clicking
        // it again does nothing.
        if (!CategorySelectionObserver.getInstance().categoryModels.contains(categoryModel)) {
            if (multiSelect)
                CategorySelectionObserver.getInstance().selectCategoryModel(categoryModel)
            else
                CategorySelectionObserver.getInstance().selectExclusiveCategoryModel(categoryModel)

        } else if (multiSelect && categoryModel.level == "4")//move to unselect item if select item mode
        {
            // The level is "-1" only for the removeSelection call and goes back to "4" right
            // after, so this row still takes the multi-select branch on its next click.
            categoryModel.level = "-1"
            CategorySelectionObserver.getInstance().removeSelection(categoryModel)
            categoryModel.level = "4"
        }
    }


    private fun checkSelection() {

        if (CategorySelectionObserver.getInstance().categoryModels.contains(categoryModel)) {
            containerView!!.findViewById<RelativeLayout>(R.id.rlSelected)?.visibility = View.VISIBLE
        } else {
            containerView!!.findViewById<RelativeLayout>(R.id.rlSelected)?.visibility=View.GONE

        }
    }

    /**
     * Both callbacks ignore the passed model and recheck this row's own model, so every shown row
     * re-evaluates on any selection change.
     */
    override fun onItemSelected(categoryModel: CategoryModel) {
        checkSelection()
    }

    override fun onItemRemoved(categoryModel: CategoryModel) {
        checkSelection()
    }

    companion object {
        var checkClicked = AtomicBoolean(false)
    }
}
