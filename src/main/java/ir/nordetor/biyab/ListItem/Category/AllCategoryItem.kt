/*
 * A category row drawn from item_category_all that keeps every binding, click and selection
 * behaviour of CategoryItem.
 */
package ir.nordetor.biyab.ListItem.Category

import android.view.View

import ir.nordetor.biyab.Model.CategoryModel
import ir.nordetor.biyab.R

class AllCategoryItem(categoryModel: CategoryModel) : CategoryItem(categoryModel, R.layout.item_category_all) {

    override fun initializeView(view: View?) {
        super.initializeView(view)
    }
}
