/*
 * Builds a sliding dialog menu from plain strings. Each title becomes one item in the inherited
 * items list. An item's view shows its title, and a click reports the title's index to
 * selectListener and then closes the dialog. setListItems replaces the items wholesale, while
 * fillItems adds nothing.
 */
package com.talrafen.calendarview.Fragments.CalendarFragments

import android.view.View
import android.widget.TextView
import com.talrafen.listtools.ListTools.DataItem.DataItemBase
import com.talrafen.listtools.ListTools.Dialog.SlidingDialogMenu
import com.talrafen.listtools.R

class StringListSlidingMenue : SlidingDialogMenu() {

    interface ItemSelectedListener {
        fun onItemSelected(position: Int)
    }

    private var titleList: List<String>? = null
    private var selectListener: ItemSelectedListener? = null
    fun setSelectListener(listener: ItemSelectedListener?) { selectListener = listener }
    fun setTitleList(titles: List<String>, textSize: Float? = null) {
        titleList = titles
        // Items are appended without clearing, so calling this twice shows every title twice.
        titles.forEach {
            items.add(object : slidingMenuItem<Any>() {
                override fun initializeView(view: View?) {
                    view!!.findViewById<TextView>(R.id.menu_item).apply {
                        text = it
                        // The size is applied only when one is passed; otherwise the layout's own
                        // size stays.
                        textSize?.let { this.textSize = it }
                    }
                    // the whole item row reacts to clicks, not only the text
                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // indexOf returns the first match, so for ["A","B","A"] a click on the
                            // third row reports 0.
                            selectListener?.onItemSelected(titleList!!.indexOf(it))
                            dialog.dismiss()
                        }
                    })
                }
            })
        }
    }

    /**
     * This overload passes no text size, so the layout's size is used.
     */
    fun setTitleList(titles: Array<String>) {
        setTitleList(titles.asList())
    }

    fun setListItems(newItems: List<DataItemBase<Any>>) {
        items.clear()
        items.addAll(newItems)

    }


    /**
     * Binds sliding_menu_item, which must contain the menu_item TextView that initializeView looks
     * up.
     */
    abstract class slidingMenuItem<T> : DataItemBase<T>(R.layout.sliding_menu_item) {}

    override fun fillItems() {

    }


}
