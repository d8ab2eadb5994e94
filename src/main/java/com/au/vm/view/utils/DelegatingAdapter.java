/*
 * Gives an adapter the shared VMList behaviour through default methods, so an adapter only
 * supplies its AdapterDelegate, notifyDataSetChanged and onChanged. The adapter is itself the
 * list's watcher: attach binds it, onBind shows the list and onUnbind clears it. Item, binder and
 * property calls pass to the delegate.
 */
package com.au.vm.view.utils;

import com.au.vm.VMList;
import com.au.vm.VMListWatcher;

/**
 * What the VMList adapters share: the list, its item binders and properties are held by an
 * AdapterDelegate, and the adapter refreshes wholly through its own notifyDataSetChanged.
 */
interface DelegatingAdapter extends BindableAdapter, VMListWatcher {
    AdapterDelegate delegate();

    void notifyDataSetChanged();

    @Override
    default void attach(VMList list) {
        delegate().attach(list, this);
    }

    @Override
    default void onDataSetReplace(VMList list) {
        delegate().setList(list);
        notifyDataSetChanged();
    }

    @Override
    default boolean setItemViewBinder(int type, int layoutResId, ItemBinder binder) {
        return delegate().setItemViewBinder(type, layoutResId, binder);
    }

    @Override
    default ItemBinder getItemBinder(int type) {
        return delegate().getItemBinder(type);
    }

    @Override
    default PropertyManager getPropertyManager() {
        return delegate().getPropertyManager();
    }

    @Override
    default boolean isTempory() {
        return false;
    }

    @Override
    default boolean fromUI() {
        return true;
    }

    @Override
    default void onBind(VMList list) {
        onDataSetReplace(list);
    }

    /**
     * Posted to the main thread, and the list is cleared only while it is still the one shown, so
     * unbinding a list already replaced leaves the new one in place.
     */
    @Override
    default void onUnbind(final VMList list) {
        AdapterDelegate.runOnMainThread(() -> {
            if (delegate().getList() == list) {
                delegate().setList(null);
                notifyDataSetChanged();
            }
        });
    }
}
