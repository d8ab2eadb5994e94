package com.au.vm.view.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.au.pritera.collection.ListChange;
import com.au.vm.VMList;
import com.au.vm.VMListWatcher;

/**
 * Shows a VMList in a ViewPager, one page per item.
 */
public class VMListPagerAdapter extends PagerAdapter implements BindableAdapter, VMListWatcher {
    private final AdapterDelegate mDelegate = new AdapterDelegate();

    @Override
    public void attach(VMList list) {
        mDelegate.attach(list, this);
    }

    @Override
    public void onDataSetReplace(VMList list) {
        mDelegate.setList(list);
        notifyDataSetChanged();
    }

    @Override
    public boolean setItemViewBinder(int type, int layoutResId, ItemBinder binder) {
        return mDelegate.setItemViewBinder(type, layoutResId, binder);
    }

    @Override
    public ItemBinder getItemBinder(int type) {
        return mDelegate.getItemBinder(type);
    }

    @Override
    public PropertyManager getPropertyManager() {
        return mDelegate.getPropertyManager();
    }

    @Override
    public int getCount() {
        return mDelegate.getCount();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return object instanceof PageViewHolder && ((PageViewHolder) object).itemView == view;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        int type = mDelegate.getItemType(position);
        PageViewHolder holder = new PageViewHolder(type, mDelegate.createItemView(container, type), this, position);
        container.addView(holder.itemView);
        holder.bind(mDelegate.getItem(position));
        return holder;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        PageViewHolder holder = (PageViewHolder) object;
        container.removeView(holder.itemView);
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
    public boolean isTempory() {
        return false;
    }

    @Override
    public boolean fromUI() {
        return true;
    }

    @Override
    public void onBind(VMList list) {
        mDelegate.setList(list);
        notifyDataSetChanged();
    }

    @Override
    public void onUnbind(final VMList list) {
        AdapterDelegate.runOnMainThread(() -> {
            if (mDelegate.getList() == list) {
                mDelegate.setList(null);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onChanged(VMList list, ListChange change) {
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
