/*
 * Binds one CommentModel into the item_comment row: user name, comment text, a date passed through
 * Date.convertMiladiToShamsi, and the user picture loaded as a circle by
 * BiyabUtils.loadImageCircle.
 */
package ir.nordetor.biyab.ListItem.Commnet

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import ir.nordetor.biyab.Date.Date
import ir.nordetor.biyab.ListItem.SyntheticDataItem
import ir.nordetor.biyab.Model.CommentModel
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.BiyabUtils

class CommentItem(
    var commnetModel: CommentModel
) : SyntheticDataItem<Any>(R.layout.item_comment) {

    override fun initializeView(view: View?) {


        val txtName = containerView.findViewById<AppCompatTextView>(R.id.txtUserName)
        txtName.text = commnetModel.user
        val txtComment = containerView.findViewById<AppCompatTextView>(R.id.txtCommnet)
        txtComment.text = commnetModel.text
        val txtDate = containerView.findViewById<AppCompatTextView>(R.id.txtDate)
        txtDate.text = Date.convertMiladiToShamsi(commnetModel.date)
        // commnetModel.url goes to the loader as it is, and R.drawable.circle_white_ is the
        // drawable handed over with it.
        BiyabUtils.loadImageCircle(containerView.findViewById<AppCompatImageView>(R.id.imgUser_comment), commnetModel.url,R.drawable.circle_white_)
    }
}
