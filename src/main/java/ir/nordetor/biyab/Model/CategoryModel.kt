/*
 * Holds one category's ids, names, level, parent fields and url, all empty strings by default.
 */
package ir.nordetor.biyab.Model

public class CategoryModel {

  var id: String = ""
  var dataKey_id: String = ""
  var dataKey_name: String = ""
  var name: String = ""
  var level: String = ""
  var parent_name: String = ""
  var parent_id: String = ""
  var url: String = ""

}
