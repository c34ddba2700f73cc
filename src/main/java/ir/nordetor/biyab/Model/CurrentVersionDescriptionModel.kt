/*
 * Holds one change entry, its changes_type and release_note, both empty by default.
 */
package ir.nordetor.biyab.Model

public class CurrentVersionDescriptionModel {
    var changes_type: String = ""
  var release_note: String = ""
}
