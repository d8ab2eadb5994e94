/*
 * Adapts a VMList to a ViewPager through the shared AdapterDelegate, which supplies the count,
 * item types, item views and items. instantiateItem builds a fresh holder for each page, and
 * destroyItem removes and recycles it. On any list change every page reports POSITION_NONE, so the
 * pager rebuilds all of them.
 */
package com.au.vm.view.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.au.pritera.collection.ListChange;
import com.au.vm.VMList;

/**
 * Shows a VMList in a ViewPager, one page per item.
 */
public class VMListPagerAdapter extends PagerAdapter implements DelegatingAdapter {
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
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The pager keys each page by the holder returned from instantiateItem, so a view belongs
        // to a page only when it is that holder's itemView.
        return object instanceof PageViewHolder && ((PageViewHolder) object).itemView == view;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        int type = mDelegate.getItemType(position);
        // Keeping the position fixed in the holder is sound because any list change rebuilds every
        // page (see getItemPosition).
        PageViewHolder holder = new PageViewHolder(type, mDelegate.createItemView(container, type), this, position);
        container.addView(holder.itemView);
        holder.bind(mDelegate.getItem(position));
        return holder;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        PageViewHolder holder = (PageViewHolder) object;
        container.removeView(holder.itemView);
        // The view leaves the container before the holder is told it is recycled, as
        // onViewRecycled does for RecyclerView.
        holder.onRecycled();
    }

    /**
     * Pages are made again after every change of the list.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public void onChanged(VMList list, ListChange change) {
        // The change details are ignored because every page is rebuilt anyway, and
        // notifyDataSetChanged is sent to the main thread.
        AdapterDelegate.runOnMainThread(this::notifyDataSetChanged);
    }

    private static class PageViewHolder extends BaseItemViewHolder<Object> {
        private final int mPosition;

        PageViewHolder(int viewType, View itemView, BindableAdapter adapter, int position) {
            super(viewType, itemView, adapter);
            mPosition = position;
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
