package com.au.vm.view.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.au.beldelix.thread.ThreadUtils;
import com.au.pritera.collection.ListChange;
import com.au.vm.VMList;

/**
 * Shows a VMList in a RecyclerView or ViewPager2 and follows its changes.
 */
public class VMListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements DelegatingAdapter {

    public interface ItemClickListener {
        void onClick(ViewGroup parent, View view, int position, long id);
    }

    public interface ItemLongClickListener {
        boolean onLongClick(ViewGroup parent, View view, int position, long id);
    }

    private final ViewGroup mHostView;
    private final AdapterDelegate mDelegate = new AdapterDelegate();
    private ItemClickListener mItemClickListener;
    private ItemLongClickListener mItemLongClickListener;

    public VMListRecyclerAdapter(ViewGroup hostView) {
        mHostView = hostView;
    }

    @Override
    public AdapterDelegate delegate() {
        return mDelegate;
    }

    public ViewGroup getHostView() {
        return mHostView;
    }

    public Object getItem(int position) {
        return mDelegate.getItem(position);
    }

    /**
     * View holders take the listener when they are created, so set it before the list is shown.
     */
    public void setOnItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    public ItemClickListener getItemClickListener() {
        return mItemClickListener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    public ItemLongClickListener getItemLongClickListener() {
        return mItemLongClickListener;
    }

    @Override
    public int getItemCount() {
        return mDelegate.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mDelegate.getItemType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerViewHolder<>(viewType, mDelegate.createItemView(parent, viewType), this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((BaseItemViewHolder) holder).bind(mDelegate.getItem(position));
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        ((BaseItemViewHolder) holder).onRecycled();
    }

    /**
     * On the main thread the change is passed on as it is. A change made on another thread is
     * already in the list, so the whole list is refreshed on the main thread instead.
     */
    @Override
    public void onChanged(VMList list, ListChange change) {
        if (!ThreadUtils.isMainThread()) {
            ThreadUtils.runOnMainThread(this::notifyDataSetChanged);
            return;
        }

        switch (change.getType()) {
            case ListChange.ADD:
                notifyItemRangeInserted(change.getIndex(), change.getLength());
                break;
            case ListChange.REMOVE:
                // A removal that carries its items may have taken them from several places.
                if (change.getItems() == null) {
                    notifyItemRangeRemoved(change.getIndex(), change.getLength());
                } else {
                    notifyDataSetChanged();
                }
                break;
            case ListChange.UPDATE:
                notifyItemRangeChanged(change.getIndex(), change.getLength());
                break;
            case ListChange.MOVE:
                notifyItemMoved(change.getFromPosition(), change.getToPosition());
                break;
            default:
                notifyDataSetChanged();
                break;
        }
    }
}
