/*
 * Pairs one province id and name with one city id and name, all empty strings by default.
 */
package ir.nordetor.biyab.Model

class ProvincesModel{

    var province_id: String = ""
    var province_name: String = ""
    var city_id: String = ""
    var city_name: String = ""
}
