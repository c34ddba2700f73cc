/*
 * Holds one contact of a place, with its type and usage ids and names and its value, all empty by
 * default.
 */
package ir.nordetor.biyab.Model

public class PlaceContact {
  var id: String = ""
  var type_id: String = ""  
  var type_name: String = ""  
   var usage_id: String = ""  
  var usage_name: String = ""  
  var value: String = ""
}
