/*
 * Shows a confirmation dialog for a place, with its name, image and comma-joined category names,
 * and reports the confirmation through IntObserver. showDialog first registers this object on the
 * "StepperRegister" channel, then builds the dialog. The OK button sends -2 on that channel and
 * closes the dialog, while the close button only closes it. Because the object is itself
 * registered, it also receives what it sends, but onDataChanged ignores every value.
 */
package ir.nordetor.biyab.Dialog

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.hdodenhof.circleimageview.CircleImageView
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Model.CategoryModel
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.BiyabUtils

class SimilarySuccessfullPlaceDialog : IntObserver.IntDataObserver {

    var dialog : Dialog? = null

    fun showDialog(url: String, list: List<CategoryModel>, name: String) {

        // Runs on each showDialog call, so every call registers this object again.
        IntObserver.getInstance("StepperRegister").addObserver(this)

        // Needs a current activity: the !! throws when Beeyab.currentActivity is null.
        dialog = Dialog(Beeyab.currentActivity!!, R.style.FadeInAnimateDialog)
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.attributes.windowAnimations = R.style.FadeInDialogAnimation
        dialog!!.setContentView(R.layout.dialog_accept_similary_place)
        dialog!!.setCancelable(true)

        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        val lp = dialog!!.window!!.attributes
        dialog!!.window!!.attributes = lp

        //set place name
        dialog!!.findViewById<AppCompatTextView>(R.id.txtTitle).text = name

        //set category level
        setCategoryLevel(list)

        //set place image
        BiyabUtils.loadCircleImage(dialog!!.findViewById<CircleImageView>(R.id.imgPlace),url,R.drawable.circle_white_)

        //close
        dialog!!.findViewById<RelativeLayout>(R.id.rlClose).setOnClickListener {
            dialog!!.dismiss()
        }

        //ok
        dialog!!.findViewById<FloatingActionButton>(R.id.fabOk).setOnClickListener {
            // Sends -2 before dismissing; closing by rlClose or the back key sends nothing.
            IntObserver.getInstance("StepperRegister").informObservers(-2)
            dialog!!.dismiss()
        }

        dialog!!.show()
    }

    /**
     * Joins the names with commas and no spaces: ["Cafe", "Bakery"] gives "Cafe,Bakery", and a
     * single item gives its name alone. An empty list sets empty text, and null leaves txtCategory
     * as the layout has it.
     */
    private fun setCategoryLevel(categoryModels: List<CategoryModel>?) {

        if(categoryModels != null) {

            var categories = ""
            for (i in 0 until categoryModels.size) {
                if (categoryModels.size == 1)
                    categories = categoryModels[i].name
                else
                    if (i == categoryModels.size - 1)
                        categories += categoryModels[i].name
                    else
                        categories += categoryModels[i].name + ","
            }
            dialog!!.findViewById<AppCompatTextView>(R.id.txtCategory).text = categories
        }
    }

    /**
     * Required by IntDataObserver; it ignores every value, including the -2 this dialog sends.
     */
    override fun onDataChanged(intData: Int) {}

}
