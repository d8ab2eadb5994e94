package com.au.vm.view.utils;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.au.beldelix.thread.ThreadUtils;
import com.au.vm.VMList;
import com.au.vm.VMListWatcher;

/**
 * What the VMList adapters share: the list shown, the item layouts and binders by item type, and
 * the property manager.
 */
class AdapterDelegate {
    private final SparseArray<BaseItemViewHolder.ItemViewCreator> mItemViewCreators = new SparseArray<>();
    private final SparseArray<ItemBinder> mItemBinders = new SparseArray<>();
    private final PropertyManager mPropertyManager = new PropertyManager();
    private VMList mList;

    VMList getList() {
        return mList;
    }

    void setList(VMList list) {
        mList = list;
    }

    /**
     * Moves the watcher from the list shown so far to the given one, whose onBind then sets it.
     */
    @SuppressWarnings("unchecked")
    void attach(VMList list, VMListWatcher watcher) {
        if (mList != null && mList != list) {
            mList.unbind(watcher);
        }
        list.bind(watcher);
    }

    int getCount() {
        return mList == null ? 0 : mList.size();
    }

    ObservableItem getItem(int position) {
        return (ObservableItem) mList.get(position);
    }

    int getItemType(int position) {
        return getItem(position).getItemType();
    }

    boolean setItemViewBinder(int type, int layoutResId, ItemBinder binder) {
        mItemViewCreators.put(type, new BaseItemViewHolder.ItemViewCreatorByOutside(layoutResId));
        mItemBinders.put(type, binder);
        return true;
    }

    ItemBinder getItemBinder(int type) {
        return mItemBinders.get(type);
    }

    PropertyManager getPropertyManager() {
        return mPropertyManager;
    }

    View createItemView(ViewGroup parent, int type) {
        return mItemViewCreators.get(type).create(parent.getContext(), parent);
    }

    /**
     * Runs the task now on the main thread, else posts it there.
     */
    static void runOnMainThread(Runnable task) {
        if (ThreadUtils.isMainThread()) {
            task.run();
        } else {
            ThreadUtils.runOnMainThread(task);
        }
    }
}
