/*
 * Wraps a list of place records and a total kept as a string; records starts as null.
 */
package ir.nordetor.biyab.Model

public class ListPlaceModel {

    var records: List<PlaceModel>? = null
    var total: String = ""
}
