/*
 * Base list row for a PlaceModel, reused by subclasses with their own layouts. initializeView
 * writes the name, the address, a distance with its unit, the joined category names and
 * level2_name into whichever of these views the layout has. onShowItem loads the first place
 * picture into imgPlace. Subclasses call super.initializeView first and then add their own fields
 * and tap handling.
 */
package ir.nordetor.biyab.ListItem.Place

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import de.hdodenhof.circleimageview.CircleImageView
import ir.nordetor.biyab.ListItem.SyntheticDataItem
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.BiyabUtils

open class PlaceItem(placeModel: PlaceModel, resId: Int) : SyntheticDataItem<Any>(resId) {

    var placeModel: PlaceModel

    init {
        this.placeModel = placeModel
    }

    override fun initializeView(view: View?) {
        // Safe calls let a layout leave out txtTitle, txtAddress, txtDistance or txtName; the
        // matching text is then skipped.
        var txtName = containerView.findViewById<AppCompatTextView>(R.id.txtTitle)
        txtName?.text = placeModel.name
        var txtAddress = containerView.findViewById<AppCompatTextView>(R.id.txtAddress)
        txtAddress?.text = placeModel.address
        // An empty distance_point leaves txtDistance untouched. Below 1000 the raw string is shown
        // with R.string.m. From 1000 up, the value is divided by 1000 and shown with one decimal
        // and R.string.km, so "1530" gives 1.5 and "850" stays 850.
        if (placeModel.distance_point != "") {
            if (placeModel.distance_point.toInt() >= 1000) {
                txtName = containerView.findViewById<AppCompatTextView>(R.id.txtDistance)
                txtName?.text =
                    (String.format("%.01f", (placeModel.distance_point.toFloat() / 1000)) + " " + containerView.findViewById<AppCompatTextView>(R.id.txtDistance).context.resources.getString(
                        R.string.km
                    ))
            } else {
                txtName = containerView.findViewById<AppCompatTextView>(R.id.txtDistance)
                txtName?.text = placeModel.distance_point + " " + containerView.findViewById<AppCompatTextView>(R.id.txtDistance).context.resources.getString(
                    R.string.m
                )
            }
        }
        setCategoryLevel()
        // The txtName variable is reused to point at the R.id.txtName view, which receives
        // level2_name.
        txtName = containerView.findViewById<AppCompatTextView>(R.id.txtName)
        txtName?.text = placeModel.level2_name
    }

    /**
     * Joins the levels_2 names with commas and no spaces, so entries "A" and "B" give "A,B" and a
     * single entry gives just its name. If levels_2 is null, the category views are left
     * unchanged. An empty list writes an empty string and hides txtPointCategory. These lookups
     * are not null-safe, so any layout bound with a non-null levels_2 needs txtCategory and
     * txtPointCategory.
     */
    private fun setCategoryLevel() {
        if (placeModel.levels_2 != null) {
            var categoryPlace = ""
            for (i in 0 until placeModel.levels_2!!.size) {
                categoryPlace = if (placeModel.levels_2!!.size == 1) {
                    placeModel.levels_2!![i].name
                } else if (i == placeModel.levels_2!!.size - 1) {
                    categoryPlace + placeModel.levels_2!![i].name
                } else {
                    categoryPlace + placeModel.levels_2!![i].name + ","
                }
            }
            // Long category lists show the extra marker view
            if (categoryPlace.length > 60) {
                containerView.findViewById<AppCompatTextView>(R.id.txtCategory).text = categoryPlace
                containerView.findViewById<AppCompatTextView>(R.id.txtPointCategory).visibility = View.VISIBLE
            } else {
                containerView.findViewById<AppCompatTextView>(R.id.txtCategory).text = categoryPlace
                containerView.findViewById<AppCompatTextView>(R.id.txtPointCategory).visibility = View.GONE
            }
        }
    }

    override fun onShowItem() {
        super.onShowItem()
        // Only the first picture is used. When url_pictures is null or empty, a literal string is
        // passed with the same no_image drawable.
        if (!placeModel.url_pictures.isNullOrEmpty()) {
            // imgPlace is optional: layouts without it skip the image load.
            if (containerView.findViewById<CircleImageView>(R.id.imgPlace) != null)
                BiyabUtils.loadCircleImage(
                    containerView.findViewById(R.id.imgPlace),
                    placeModel.url_pictures!![0],
                    R.drawable.no_image
                )
        } else {
            if (containerView.findViewById<CircleImageView>(R.id.imgPlace) != null)
                BiyabUtils.loadCircleImage(
                    containerView.findViewById(R.id.imgPlace),
                    "drgr",
                    R.drawable.no_image
                )
        }
    }
}
