/*
 * A RecyclerView item holder that sends whole-item clicks and long clicks to the listeners held by
 * its VMListRecyclerAdapter, along with the host view, adapter position and item id, and reports
 * the adapter position as the item position.
 */
package com.au.vm.view.utils;

import android.view.View;

class RecyclerViewHolder<T> extends BaseItemViewHolder<T> {
    RecyclerViewHolder(int viewType, View itemView, VMListRecyclerAdapter adapter) {
        super(viewType, itemView, adapter);
    }

    @Override
    protected void bindItemViewListeners() {
        // This runs from the base constructor. The listeners are read once, so listeners set on
        // the adapter after this holder is created are not seen.
        final VMListRecyclerAdapter adapter = (VMListRecyclerAdapter)mAdapter;

        final VMListRecyclerAdapter.ItemClickListener itemClickListener = adapter.getItemClickListener();
        itemView.setOnClickListener(view -> {
            if(itemClickListener != null) {
                itemClickListener.onClick(adapter.getHostView(),
                        view,
                        getAdapterPosition(),
                        getItemId());
            }
        });

        final VMListRecyclerAdapter.ItemLongClickListener itemLongClickListener = adapter.getItemLongClickListener();
        // With no listener the long press returns false and is reported as unhandled.
        itemView.setOnLongClickListener(view -> itemLongClickListener != null
                && itemLongClickListener.onLongClick(adapter.getHostView(),
                view,
                getAdapterPosition(),
                getItemId()));
    }

    @Override
    public int getItemPosition() {
        return getAdapterPosition();
    }
}
