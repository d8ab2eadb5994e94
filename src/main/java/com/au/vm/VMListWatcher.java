package com.au.vm;

import com.au.pritera.collection.ListChange;
import com.au.vm.view.utils.ObservableItem;

/**
 * Watcher of a VMList.
 */
public interface VMListWatcher<T extends ObservableItem> {
    /**
     * A temporary watcher only gets onBind and is not kept by the list.
     */
    boolean isTempory();

    /**
     * A UI watcher gets onBind on the main thread.
     */
    boolean fromUI();

    void onBind(VMList<T> list);

    /**
     * Called by VMList.unbindAll before the watcher is dropped.
     */
    void onUnbind(VMList<T> list);

    /**
     * Called for every change, on the thread that made it.
     */
    void onChanged(VMList<T> list, ListChange<T> change);
}
