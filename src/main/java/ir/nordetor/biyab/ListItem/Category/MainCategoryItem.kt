/*
 * A category row drawn from item_category that keeps every binding, click and selection behaviour
 * of CategoryItem.
 */
package ir.nordetor.biyab.ListItem.Category

import android.view.View

import ir.nordetor.biyab.Model.CategoryModel
import ir.nordetor.biyab.R

class MainCategoryItem(categoryModel: CategoryModel) : CategoryItem(categoryModel, R.layout.item_category) {

    override fun initializeView(view: View?) {
        super.initializeView(view)
    }
}
