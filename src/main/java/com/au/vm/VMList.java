/*
 * Holds ObservableItem values in a backing List chosen by one of the factory methods, and reports
 * changes to watchers through the inherited observer machinery. Watchers are kept in
 * mObserverHolder. The invoker built by InvokerCreator passes each change to a watcher's
 * onChanged, together with this list. move reorders one element in place and then emits a single
 * move change. shareObserversFrom gives all watchers of one list to another, so a nested list can
 * be replaced without binding the views again.
 */
package com.au.vm;

import com.au.pritera.ObserverHolder;
import com.au.pritera.ObserverInvoker;
import com.au.pritera.collection.BaseObservableList;
import com.au.pritera.collection.ListChange;
import com.au.beldelix.thread.ThreadUtils;
import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.view.utils.ObservableItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class VMList<T extends ObservableItem> extends BaseObservableList<VMListWatcher<T>, T> implements IBindingSupport<VMListWatcher<T>> {
    public static <T extends ObservableItem> VMList<T> createArray() {
        return new VMList<>(new ArrayList<>());
    }

    public static <T extends ObservableItem> VMList<T> createLinked() {
        return new VMList<>(new LinkedList<>());
    }

    /**
     * With Collections.synchronizedList only each single call is synchronized; the remove and add
     * inside move are still two separate calls.
     */
    public static <T extends ObservableItem> VMList<T> createSyncArray() {
        return new VMList<>(Collections.synchronizedList(new ArrayList<>()));
    }

    public static <T extends ObservableItem> VMList<T> createSyncLinked() {
        return new VMList<>(Collections.synchronizedList(new LinkedList<>()));
    }

    public VMList(List<T> list) {
        super(list);
    }

    /**
     * Returns without doing anything when the indices are equal or either index is outside
     * 0..size-1. For example, [a,b,c] with move(0,2): removing index 0 gives [b,c], and adding at
     * index 2 gives [b,c,a]. The range check on to uses the size before removal, so size-1 always
     * means the last slot.
     */
    public void move(int from, int to) {
        if(from == to) {
            return;
        }
        if(from < 0) {
            return;
        }
        if(from > mList.size() - 1) {
            return;
        }
        if(to < 0) {
            return;
        }
        if(to > mList.size() - 1) {
            return;
        }

        final T item = mList.remove(from);
        if(item == null) {
            return;
        }

        mList.add(to, item);

        // The change is built after the list is updated, so watchers that read the list in
        // onChanged see the new order.
        ListChange change = forMove(from, to);

        onEvent(this, change);
    }

    @Override
    public void bind(final VMListWatcher<T> finalWatcher) {
        // Temporary watchers are not added to the observers, so they get only this initial onBind
        // and no later changes.
        if(! finalWatcher.isTempory()) {
            super.register(finalWatcher);
        }

        // UI watchers bound from a background thread have onBind posted to the main thread, so it
        // runs after bind has returned.
        if(finalWatcher.fromUI() && !ThreadUtils.isMainThread()) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    finalWatcher.onBind(VMList.this);
                }
            });
        } else {
            finalWatcher.onBind(this);
        }
    }

    @Override
    public void unbind(VMListWatcher<T> watcher) {
        super.unregister(watcher);
    }

    @Override
    public void unbindAll() {
        // Each watcher gets onUnbind before the observer holder is emptied, so it can detach from
        // this list first.
        List<VMListWatcher<T>> watchers = mObserverHolder.getObservers();
        if(!CollectionUtil.isEmpty(watchers)) {
            for (VMListWatcher<T> watcher : watchers) {
                watcher.onUnbind(this);
            }
        }

        super.unregisterAll();
    }

    // Moves the observers of the given list over to this list.
    public void shareObserversFrom(VMList<T> vmList) {
        // This list's own watchers are dropped without an onUnbind call; a null source leaves this
        // list with no watchers.
        mObserverHolder.clear();
        if(vmList == null) {
            return;
        }

        List<VMListWatcher<T>> watchers = vmList.mObserverHolder.getObservers();
        if(!CollectionUtil.isEmpty(watchers)) {
            for(VMListWatcher<T> watcher : watchers) {
                // bind registers each watcher here and calls its onBind with this list, so it
                // refreshes against the new contents.
                bind(watcher);
            }

            // The source list stops notifying the moved watchers, so each watcher follows only one
            // list.
            vmList.mObserverHolder.clear();
        }
    }

    @Override
    protected ObserverHolder.ObserverInvokerCreator invokerCreator() {
        return new InvokerCreator(this);
    }

    /**
     * Holds the outer list so that every invoker it creates passes the same list as the change
     * source.
     */
    private class InvokerCreator implements ObserverHolder.ObserverInvokerCreator {

        VMList<T> mVMList;

        InvokerCreator(VMList<T> vmList) {
            mVMList = vmList;
        }

        @Override
        public ObserverInvoker<VMListWatcher<T>, ListChange<T>> create() {
            return new ObserverInvoker<VMListWatcher<T>, ListChange<T>>() {
                @Override
                public void call(VMListWatcher<T> arrayWatcher, ListChange<T> change) {
                    arrayWatcher.onChanged(mVMList, change);
                }
            };
        }
    }
}
