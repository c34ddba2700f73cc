/*
 * Holds one contact entry as non-null strings; every field starts empty, so an unset value reads
 * as an empty string, never null.
 */
package ir.nordetor.biyab.Model

public class ContactPlaceModel {

  var id: String = ""
  ///phone Key
  var phone: String = ""
  ///phone view
  var idName: String = ""
  var name: String = ""

  var link: String = ""
  var contact_type: String = ""
  var contact_value: String = ""
  var usage: String = ""
  var check: String = ""
    
}
