package com.au.pritera;

import com.au.pritera.collection.ListChange;

/**
 * Base of the observable lists: holds the observers and hands every change to each of them
 * through the invoker the subclass creates.
 *
 * @param <O>    observer type
 * @param <Item> item type of the changes
 */
public abstract class EventDispatcher<O, Item> {
    protected final ObserverHolder<O> mObserverHolder = new ObserverHolder<>();

    private ObserverInvoker<O, ListChange<Item>> mInvoker;

    protected abstract ObserverHolder.ObserverInvokerCreator invokerCreator();

    public void register(O observer) {
        mObserverHolder.add(observer);
    }

    public void unregister(O observer) {
        mObserverHolder.remove(observer);
    }

    public void unregisterAll() {
        mObserverHolder.clear();
    }

    /**
     * Tells every observer of the change, on the calling thread.
     *
     * @param source the object that changed
     */
    protected void onEvent(Object source, ListChange<Item> change) {
        onEvent(source, change, null);
    }

    /**
     * As onEvent(source, change), but excludeObserver is not told.
     */
    @SuppressWarnings("unchecked")
    protected void onEvent(Object source, ListChange<Item> change, O excludeObserver) {
        if (mInvoker == null) {
            mInvoker = invokerCreator().create();
        }
        mObserverHolder.notifyObservers(mInvoker, change, excludeObserver);
    }
}
