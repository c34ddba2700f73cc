package com.talrafen.listtools.ListTools.Adapter.RecyclerView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrafen.listtools.ListTools.DataItem.DataItemBase;

import java.util.List;

/**
 * A RecyclerView adapter over the caller's own list of rows: it keeps that list, so callers change
 * the list and only notify. Each row is inflated from its layout and bound through
 * {@link DataItemBase#bindView}.
 * <p>
 * The factories take and return raw types: the app passes lists typed as List&lt;Any&gt; and keeps
 * the adapter as RecyclerViewDataItemAdapter&lt;out DataItemBase&lt;*&gt;&gt; or &lt;*&gt;.
 */
public class RecyclerViewDataItemAdapter<T extends DataItemBase<?>> extends RecyclerView.Adapter<RecyclerViewDataItemAdapter.DataItemViewHolder> {

    private final List<T> items;

    public RecyclerViewDataItemAdapter(List<T> items) {
        this.items = items;
    }

    public static RecyclerViewDataItemAdapter initializeLinearRecyclerView(RecyclerView recyclerView, List items) {
        return initialize(recyclerView, new LinearLayoutManager(recyclerView.getContext()), items);
    }

    public static RecyclerViewDataItemAdapter initializeHorrizentalRecyclerView(RecyclerView recyclerView, List items) {
        return initialize(recyclerView, new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false), items);
    }

    public static RecyclerViewDataItemAdapter initializeGridRecyclerView(RecyclerView recyclerView, int spanCount, List items) {
        return initialize(recyclerView, new GridLayoutManager(recyclerView.getContext(), spanCount), items);
    }

    @SuppressWarnings("unchecked")
    private static RecyclerViewDataItemAdapter initialize(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager, List items) {
        RecyclerViewDataItemAdapter adapter = new RecyclerViewDataItemAdapter(items);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /** The row's layout is its view type, so views are reused only between rows of one layout. */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getLayoutRes();
    }

    @NonNull
    @Override
    public DataItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DataItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DataItemViewHolder holder, int position) {
        holder.unbind();
        holder.item = items.get(position);
        holder.item.bindView(holder.itemView);
    }

    @Override
    public void onViewRecycled(@NonNull DataItemViewHolder holder) {
        holder.unbind();
    }

    public static class DataItemViewHolder extends RecyclerView.ViewHolder {

        private DataItemBase<?> item;

        DataItemViewHolder(View itemView) {
            super(itemView);
        }

        void unbind() {
            if (item != null)
                item.unbindView();
            item = null;
        }
    }
}
