/*
 * Plain holder of an id, url and type, all defaulting to empty strings.
 */
package ir.nordetor.biyab.Model

class PlaceUrlModel{

    var id: String = ""
    var url: String = ""
    var type: String = ""

}
