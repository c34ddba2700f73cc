/*
 * Wraps a list of province records and a total kept as a string; records starts as null.
 */
package ir.nordetor.biyab.Model

public class ListProvincesModel {
    var records: List<ProvincesModel>? = null
    var total: String = ""

}
