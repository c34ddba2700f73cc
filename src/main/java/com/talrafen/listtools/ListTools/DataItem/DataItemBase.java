package com.talrafen.listtools.ListTools.DataItem;

import android.view.View;

import androidx.annotation.LayoutRes;

/**
 * One row of a list: its layout, and what it puts into the view it is bound to. The adapter binds
 * it ({@link #bindView}: initializeView, then onShowItem) and lets it go (onHideItem, then
 * releaseView) when the row's view is recycled or bound to another row.
 * <p>
 * Java on purpose: rows override {@link #initializeView} with View and with View? alike.
 */
public abstract class DataItemBase<T> {

    @LayoutRes
    private final int layoutRes;

    private View view;

    public DataItemBase(@LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
    }

    @LayoutRes
    public int getLayoutRes() {
        return layoutRes;
    }

    /** The view this row is bound to, or null while it is not bound. */
    public View getView() {
        return view;
    }

    public final void bindView(View view) {
        this.view = view;
        initializeView(view);
        onShowItem();
    }

    public final void unbindView() {
        onHideItem();
        releaseView();
    }

    public abstract void initializeView(View view);

    public void releaseView() {
        view = null;
    }

    public void onShowItem() {
    }

    public void onHideItem() {
    }
}
