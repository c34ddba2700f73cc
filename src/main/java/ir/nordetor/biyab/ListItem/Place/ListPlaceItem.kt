/*
 * Place row for the item_show_place_category layout. It reuses PlaceItem's binding and opens
 * ShowPlaceActivity on tap, passing the place's pelak, name, both category names and address.
 * Equality is defined by pelak, so two items for the same pelak count as one.
 */
package ir.nordetor.biyab.ListItem.Place

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import ir.nordetor.biyab.Activity.ShowPlaceActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.R

class ListPlaceItem(var placeModel1: PlaceModel) : PlaceItem(placeModel1,R.layout.item_show_place_category){
    override fun initializeView(view: View?) {
        super.initializeView(view)
        view!!.setOnClickListener {
            setOnClick()
        }
    }

    fun setOnClick(){
        val intent = Intent(containerView.findViewById<AppCompatTextView>(R.id.txtAddress).context, ShowPlaceActivity::class.java)
        intent.putExtra("pelak", placeModel.pelak)
        intent.putExtra("name", placeModel.name)
        intent.putExtra("category1", placeModel.level1_name)
        intent.putExtra("category2", placeModel.level2_name)
        intent.putExtra("address", placeModel.address)
        Beeyab.currentActivity.startActivity(intent)
        Beeyab.currentActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    /**
     * Hash and equality both use only pelak, so they stay consistent: items built from different
     * PlaceModel objects with an equal pelak compare equal, and any object that is not a
     * ListPlaceItem compares unequal.
     */
    override fun hashCode(): Int {
        return placeModel1.pelak.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return if (other is ListPlaceItem)
            placeModel1.pelak == other.placeModel.pelak else false
    }
}
