/*
 * Describes a version; description stays null until assigned, while version and release_date
 * default to empty strings.
 */
package ir.nordetor.biyab.Model

public class CurrentVersionModel {
  var description: List<CurrentVersionDescriptionModel>? = null
  var version: String = ""
  var release_date: String = ""
}
