/*
 * Holds a favorite's dataKey_id and dataKey_name, both empty strings until assigned.
 */
package ir.nordetor.biyab.Model

public class FavoritModel {
  var dataKey_id: String = ""
  var dataKey_name: String = ""

}
