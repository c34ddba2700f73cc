/*
 * Place row for the item_my_place layout that adds only a tap handler to PlaceItem's binding,
 * launching ShowPlaceActivity with the place's extras and the slide-in animation.
 */
package ir.nordetor.biyab.ListItem.Place

import android.content.Intent
import android.view.View
import de.hdodenhof.circleimageview.CircleImageView
import ir.nordetor.biyab.Activity.ShowPlaceActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.R

class MyPlaceItem(placeModel1: PlaceModel) : PlaceItem(placeModel1,R.layout.item_my_place) {
    override fun initializeView(view: View?) {
        super.initializeView(view)
        view!!.setOnClickListener {
            setOnClick()
        }
    }

    fun setOnClick(){
        // The Intent context is taken from the imgPlace view, which this layout must contain; the
        // launch and transition run on Beeyab.currentActivity.
        val intent = Intent(containerView.findViewById<CircleImageView>(R.id.imgPlace).context, ShowPlaceActivity::class.java)
        intent.putExtra("pelak", placeModel.pelak)
        intent.putExtra("name", placeModel.name)
        intent.putExtra("category1", placeModel.level1_name)
        intent.putExtra("category2", placeModel.level2_name)
        intent.putExtra("address", placeModel.address)
        Beeyab.currentActivity.startActivity(intent)
        Beeyab.currentActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }
}
