package com.talrafen.listtools.ListTools.Dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter;
import com.talrafen.listtools.ListTools.DataItem.DataItemBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu that slides up from the bottom and lists its {@link #items}. Subclasses add their rows in
 * {@link #fillItems()}, which runs once when the menu is created, or fill items before show.
 */
public abstract class SlidingDialogMenu extends BottomSheetDialogFragment {

    public final List<DataItemBase<Object>> items = new ArrayList<>();

    /** The dialog on screen; set once the menu is shown. */
    public Dialog dialog;

    public abstract void fillItems();

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, getClass().getName());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fillItems();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        RecyclerViewDataItemAdapter.initializeLinearRecyclerView(recyclerView, items);
        return recyclerView;
    }
}
