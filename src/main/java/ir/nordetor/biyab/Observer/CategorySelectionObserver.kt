/*
 * Keeps a list of selected CategoryModel items and tells registered SelectCategoryObserver
 * listeners about each addition and removal. Instances come from a shared ObserverListContainer,
 * either the default one or one per id. The public informObservers is blocked, so notifications go
 * out only through the select and remove methods, which call the base version directly.
 */
package ir.nordetor.biyab.Observer

import com.talrafen.commontools.Observers.ObserverListContainer
import ir.nordetor.biyab.Model.CategoryModel

class CategorySelectionObserver : CommandObserver<CategorySelectionObserver.SelectCategoryObserver>() {
    companion object {
        private val observers = ObserverListContainer<CategorySelectionObserver> {
            CategorySelectionObserver()
        }
        fun getInstance(): CategorySelectionObserver =
            observers.getInstance()

        fun getInstance(id: String): CategorySelectionObserver {
            return observers.getInstance(id)
        }
    }

    /**
     * Selected models in the order they were added; duplicates can occur because adding never
     * checks for an existing entry.
     */
    var categoryModels: MutableList<CategoryModel> = mutableListOf()

    fun selectCategoryModel(categoryModel: CategoryModel) {
        categoryModels.add(categoryModel)
        super.informObservers { it.onItemSelected(categoryModel) }
    }

    /**
     * Adds and announces the model, then clears every other selection from a copy of the list. For
     * example, with [A, B], selecting C sends selected C, then removed A and removed B, which
     * leaves [C].
     */
    fun selectExclusiveCategoryModel(categoryModel: CategoryModel) {
        categoryModels.add(categoryModel)
        super.informObservers { it.onItemSelected(categoryModel) }
        ArrayList<CategoryModel>().apply {
            addAll(categoryModels)
            remove(categoryModel)
            forEach {
                removeSelection(it)
            }
        }
    }

    /**
     * Removes only the first equal entry, and observers are still told even if the model was not
     * in the list.
     */
    fun removeSelection(categoryModel: CategoryModel) {
        categoryModels.remove(categoryModel)
        super.informObservers { it.onItemRemoved(categoryModel) }
    }

    fun removeAll() {
        ArrayList<CategoryModel>().apply {
            addAll(categoryModels)
            // The list is emptied before any removal callback runs, so a listener that reads
            // categoryModels sees it as already empty.
            categoryModels.clear()
            forEach { itemToRemove ->
                super.informObservers { it.onItemRemoved(itemToRemove) }
            }
        }
    }

    /**
     * Throws IllegalStateException for outside callers; the class's own methods call
     * super.informObservers to get past this block.
     */
    override fun informObservers(data: ((SelectCategoryObserver) -> Unit)?) {
        error("Use selectCategoryModel() or removeSelection()")
    }

    interface SelectCategoryObserver {
        fun onItemSelected(categoryModel: CategoryModel)
        fun onItemRemoved(categoryModel: CategoryModel)
    }

    /**
     * Returns null when nothing is selected.
     */
    fun getFirstItem(): CategoryModel? {
        if (categoryModels.size > 0) {
            return categoryModels[0]
        }
        return null;
    }
}
