/*
 * Extends PlaceItem for the item_my_comment layout. After the shared place fields are filled, it
 * adds the comment count, the comment text and its date. A tap opens ShowPlaceActivity for that
 * place, using the same five extras and slide animation as ListPlaceItem and MyPlaceItem.
 */
package ir.nordetor.biyab.ListItem.Place

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import ir.nordetor.biyab.Activity.ShowPlaceActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Date.Date
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.R

class CommentItem(
    placeModel1: PlaceModel
) : PlaceItem(placeModel1,R.layout.item_my_comment) {

    override fun initializeView(view: View?) {
        // The base binding runs first, so name, address, distance and categories are set before
        // the comment fields.
        super.initializeView(view)
        val txtNumComment = containerView.findViewById<AppCompatTextView>(R.id.numComment)
        txtNumComment.text = placeModel.comments_count
        val txtDate = containerView.findViewById<AppCompatTextView>(R.id.txtData)
        // Only the text before the first space of pps_date is converted, so a value with a time
        // after a space keeps only its leading part; with no space the whole string is passed.
        val date = Date.convertMiladiToShamsi(placeModel.pps_date.split(" ")[0])
        txtDate.text = date
        val txtComment = containerView.findViewById<AppCompatTextView>(R.id.txtComment)
        txtComment.text = placeModel.pps_text
        view!!.setOnClickListener {
            setOnClick()
        }
    }


    fun setOnClick() {
        // The Intent context comes from the numComment view, but the launch and transition go
        // through Beeyab.currentActivity.
        val intent = Intent(containerView.findViewById<AppCompatTextView>(R.id.numComment).context, ShowPlaceActivity::class.java)
        intent.putExtra("pelak", placeModel.pelak)
        intent.putExtra("name", placeModel.name)
        intent.putExtra("category1", placeModel.level1_name)
        intent.putExtra("category2", placeModel.level2_name)
        intent.putExtra("address", placeModel.address)
        Beeyab.currentActivity.startActivity(intent)
        Beeyab.currentActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }
}
