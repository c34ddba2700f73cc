/*
 * Holds filter settings as strings, starting at distance 1 and a rate range of 0 to 5, and copy
 * makes a new instance with the same values.
 */
package ir.nordetor.biyab.Model

public class FilterModel {
    var statusFilter: String = ""
    var distance: String = "1"
    var minRate: String = "0"
    var maxRate: String = "5"
    var category: String = ""
    var favorite_categories: List<CategoryModel>? = null
    /**
     * The copy is shallow, so both instances share the same favorite_categories list object.
     */
    fun copy(): FilterModel {
        var item = FilterModel()
        item.statusFilter = statusFilter
        item.distance = distance
        item.minRate = minRate
        item.maxRate = maxRate
        item.category = category
        item.favorite_categories = favorite_categories
        return item
    }
}
