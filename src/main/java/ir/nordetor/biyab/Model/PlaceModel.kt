/*
 * Mutable holder for one place's data, filled field by field after construction: plain string
 * fields default to empty text, list fields default to null until assigned, and rate starts as its
 * own empty RateModel, so reading rate needs no null check while each list does.
 */
package ir.nordetor.biyab.Model

class PlaceModel {

    var id: String = ""
    var title: String = ""

    var url_pictures: List<String>? = null
    var url_images: List<PlaceUrlModel>? = null
    var categories: List<CategoryModel>? = null
    var levels_2: List<CategoryModel>? = null
    var collection: List<PlaceCollection>? = null
    var numComment: String = ""
    /**
     * placeSelected starts as the text "0" rather than empty, unlike every other string field in
     * this class.
     */
    var placeSelected: String = "0"
    var listMedia: List<UploadMediaModel>? = null
    var pelak: String = ""
    var distance: String = ""
    var categoryLevel1: String = ""
    var categoryLevel2: String = ""
    var name: String = ""
    var address: String = ""
    var city: String = ""
    var geo_point: String = ""
    var distance_point: String = ""
    var level1_name: String = ""
    var level1_id: String = ""
    var level2_name: String = ""
    var level2_id: String = ""
    var favorite_category: String = ""
    var rate: RateModel = RateModel()
    var comments_count: String = ""
    var url: String = ""
    var contacts: List<PlaceContact>? = null
    var addresses: List<PlaceAddress>? = null
    var socialNetAddress: List<String>? = null
    var phone: List<String>? = null
    var listTotalContact: List<ContactPlaceModel>? = null

    var pps_id: String = ""
    var pps_text: String = ""
    var pps_date: String = ""

}
