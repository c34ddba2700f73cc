/*
 * Holds a place's address text, province and city ids, city name and geo_point, all empty
 * initially.
 */
package ir.nordetor.biyab.Model

public class PlaceAddress {
  var id: String = ""
  var province_id: String = ""
  var city_id: String = ""
  var city_name: String = ""
  var address: String = ""
  var geo_point: String = ""
}
