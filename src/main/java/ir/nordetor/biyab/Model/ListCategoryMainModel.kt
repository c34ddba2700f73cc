/*
 * Wraps a list of category records and a total kept as a string; records starts as null.
 */
package ir.nordetor.biyab.Model

public class ListCategoryMainModel {
    var records: List<CategoryModel>? = null
    var total: String = ""
}
