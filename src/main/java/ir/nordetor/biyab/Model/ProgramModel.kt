/*
 * Holds download_url and version fields as strings; even current_version_is_valid is text, not a
 * boolean.
 */
package ir.nordetor.biyab.Model

class ProgramModel {

    var download_url: String = ""
    var new_version: String = ""
    var current_version_is_valid: String = ""

}
