/*
 * Shows one chosen category as a removable entry. Tapping its close button or the row itself
 * removes the model from the shared CategorySelectionObserver. It registers as an observer when
 * shown, but both callbacks are empty, so selection changes do not redraw it.
 */
package ir.nordetor.biyab.ListItem.Category

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView

import ir.nordetor.biyab.ListItem.SyntheticDataItem
import ir.nordetor.biyab.Model.CategoryModel
import ir.nordetor.biyab.Observer.CategorySelectionObserver
import ir.nordetor.biyab.R

class SelectedCategoryItem(var categoryModel: CategoryModel) : SyntheticDataItem<Any>(R.layout.item_add_category), CategorySelectionObserver.SelectCategoryObserver {

    override fun initializeView(view: View?) {
        containerView.findViewById<AppCompatTextView>(R.id.txtTitle).text = categoryModel.name
        val rlClose = containerView.findViewById<RelativeLayout>(R.id.rlClose)
        // As in CategoryItem, the level is "-1" only during removeSelection and is then reset to
        // "4", the multi-select level.
        rlClose.setOnClickListener {
            categoryModel.level = "-1"
            CategorySelectionObserver.getInstance().removeSelection(categoryModel)
            categoryModel.level = "4"
        }
        val rlSelect = containerView.findViewById<LinearLayout>(R.id.rlSelect)
        rlSelect.setOnClickListener {
            categoryModel.level = "-1"
            CategorySelectionObserver.getInstance().removeSelection(categoryModel)
            categoryModel.level = "4"
        }
    }

    override fun onShowItem() {
        super.onShowItem()
        CategorySelectionObserver.getInstance().addObserver(this)
    }

    override fun onItemSelected(categoryModel: CategoryModel) {

    }

    override fun onItemRemoved(categoryModel: CategoryModel) {

    }
}
