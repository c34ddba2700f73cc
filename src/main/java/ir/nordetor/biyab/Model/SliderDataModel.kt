/*
 * Holds an id and name plus a parent id and name, all empty strings by default.
 */
package ir.nordetor.biyab.Model

class SliderDataModel{

    var id : String = ""
    var name : String = ""
    var parent_id : String = ""
    var parent_name : String = ""

}
