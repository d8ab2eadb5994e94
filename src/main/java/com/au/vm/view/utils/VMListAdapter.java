/*
 * Implements a BaseAdapter over the shared AdapterDelegate: getView makes or reuses a view holder
 * per item type and binds the item at that position, and any change to the list refreshes the
 * whole view.
 */
package com.au.vm.view.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.au.pritera.collection.ListChange;
import com.au.vm.VMList;

/**
 * Shows a VMList in an AbsListView. Item clicks are the list view's own listeners.
 */
public class VMListAdapter extends BaseAdapter implements DelegatingAdapter {
    private final AdapterDelegate mDelegate = new AdapterDelegate();

    @Override
    public AdapterDelegate delegate() {
        return mDelegate;
    }

    @Override
    public int getCount() {
        return mDelegate.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mDelegate.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an item across insertions or removals.
        return position;
    }

    /**
     * The list view keeps one pool of recycled views for all item types, so a recycled view of
     * another type is not reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = mDelegate.getItemType(position);
        ListItemViewHolder holder = null;
        if (convertView != null && convertView.getTag() instanceof ListItemViewHolder) {
            holder = (ListItemViewHolder) convertView.getTag();
        }
        // The holder lives in the view's tag; a view with no holder, or with one of another type,
        // gets a freshly created item view.
        if (holder == null || holder.mType != type) {
            View itemView = mDelegate.createItemView(parent, type);
            holder = new ListItemViewHolder(type, itemView, this);
            itemView.setTag(holder);
        }
        // Set before bind, since recycling hands the same holder different positions.
        holder.mPosition = position;
        holder.bind(mDelegate.getItem(position));
        return holder.itemView;
    }

    @Override
    public void onChanged(VMList list, ListChange change) {
        // Changes arrive on the thread that made them, so the refresh is moved to the main thread.
        AdapterDelegate.runOnMainThread(this::notifyDataSetChanged);
    }

    private static class ListItemViewHolder extends BaseItemViewHolder<Object> {
        private final int mType;
        private int mPosition;

        ListItemViewHolder(int viewType, View itemView, BindableAdapter adapter) {
            super(viewType, itemView, adapter);
            mType = viewType;
        }

        @Override
        protected void bindItemViewListeners() {
        }

        @Override
        public int getItemPosition() {
            return mPosition;
        }
    }
}
