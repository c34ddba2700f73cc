package ir.nordetor.biyab.ListItem

import android.view.View

import androidx.annotation.LayoutRes

import com.talrafen.listtools.ListTools.DataItem.DataItemBase

import kotlinx.android.extensions.LayoutContainer

/**
 *
 * A ListTools DataItem with a [LayoutContainer] implementation to support Synthetic views.
 * Use this as a replacement for [com.talrafen.listtools.ListTools.DataItem.DataItemBase] when you plan on using Synthetic views inside the item.
 *
 */
abstract class SyntheticDataItem<DATA_TYPE>(@LayoutRes layoutResourceID: Int) : DataItemBase<DATA_TYPE>(layoutResourceID), LayoutContainer {

    /**
     * This is the base item's current view; reading it while DataItemBase has no view bound
     * throws, so callers must run only while a view exists.
     */
    override val containerView: View
        get() {
            return view
        }


    override fun releaseView() {
        super.releaseView()
    }

}
