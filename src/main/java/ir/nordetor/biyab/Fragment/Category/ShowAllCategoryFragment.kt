/*
 * Base for the two category grid fragments. It inflates the shared fragment_category layout and
 * wires the back button to pop the app-wide fragment back stack. It then calls the subclass's
 * setData, so subclasses can rely on the view existing.
 */
package ir.nordetor.biyab.Fragment.Category

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.ListItem.Category.CategoryItem
import ir.nordetor.biyab.R

abstract class ShowAllCategoryFragment : Fragment() {
    protected var contentView: View? = null
    /**
     * Subclasses append each loaded page here and pass this list to their grid adapter.
     */
    protected var listCategory: MutableList<CategoryItem> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_category, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initilize()
        onClick()
        // Runs last, after the back button is wired, so loading starts only once the view is
        // ready.
        setData()
    }

    private fun onClick() {
        val back: RelativeLayout = view!!.findViewById(R.id.rlBack)
        back.setOnClickListener {
            Beeyab.fragmentManagerV4.popBackStack()
        }
    }

    abstract fun setData()


    private fun initilize() {
    }
}
