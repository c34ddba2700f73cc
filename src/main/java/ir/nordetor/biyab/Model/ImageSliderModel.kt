/*
 * Holds one slider entry; data stays null until set, and the string fields start empty.
 */
package ir.nordetor.biyab.Model

public class ImageSliderModel {

    var data: List<SliderDataModel>? = null
    var id: String = ""
    var url: String = ""
    var url_type: String = ""
    var type: String = ""
    var typeCheck: String = ""
}
