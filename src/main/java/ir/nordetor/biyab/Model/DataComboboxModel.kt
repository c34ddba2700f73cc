/*
 * Holds one combobox entry's id, name, default and link, all empty strings at first.
 */
package ir.nordetor.biyab.Model

public class DataComboboxModel {
  var id: String = ""
  var name: String = ""
  var default: String = ""
  var link: String = ""
  
}
