/*
 * Mutable holder for a user's profile, location, access_token and expire_in strings, plus a nested
 * avatar, access list and favorite_categories list; strings default to empty text and the nested
 * objects to null, so readers must null-check those three.
 */
package ir.nordetor.biyab.Model

class UserModel {

    var name: String = ""
    var family: String = ""
    var mobile: String = ""
    var is_new: String = ""
    var birth_year: String = ""
    var user_code: String = ""
    var sex_id: String = ""
    var province_id: String = ""
    var province_name: String = ""
    var city_id: String = ""
    var city_name: String = ""
    var access_token: String = ""
    var expire_in: String = ""
    var file_url: String = ""
    var avatar: AvatarModel? = null
    var access: ArrayList<String>? = null
    var favorite_categories: List<FavoritModel>? = null

}
