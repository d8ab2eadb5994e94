package com.au.vm;

import com.au.beldelix.thread.ThreadUtils;
import com.au.pritera.ObserverHolder;
import com.au.pritera.ObserverInvoker;
import com.au.vm.utils.FromUI;

import java.util.ArrayList;
import java.util.List;

/**
 * An observable value. Every set tells all watchers, on the main thread, even when the value is
 * the same as before.
 */
public class Property<T> implements IBindingSupport<FromUI.WatchProperty<T>> {
    private final ObserverHolder<FromUI.WatchProperty<T>> mWatchers = new ObserverHolder<>();

    private final ObserverInvoker<FromUI.WatchProperty<T>, T> mInvoker = new ObserverInvoker<FromUI.WatchProperty<T>, T>() {
        @Override
        public void call(final FromUI.WatchProperty<T> watcher, final T value) {
            if (ThreadUtils.isMainThread()) {
                watcher.onChanged(Property.this, value);
            } else {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        watcher.onChanged(Property.this, value);
                    }
                });
            }
        }
    };

    private volatile T mValue;

    public Property(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        set(value, null);
    }

    /**
     * As set(value), but excludeWatcher is not told.
     */
    protected void set(T value, FromUI.WatchProperty<T> excludeWatcher) {
        mValue = value;
        mWatchers.notifyObservers(mInvoker, value, excludeWatcher);
    }

    /**
     * Off the main thread, onBind is posted and may run after bind returns.
     */
    @Override
    public void bind(final FromUI.WatchProperty<T> watcher) {
        mWatchers.add(watcher);

        if (ThreadUtils.isMainThread()) {
            watcher.onBind(this);
        } else {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (isBound(watcher)) {
                        watcher.onBind(Property.this);
                    }
                }
            });
        }
    }

    private boolean isBound(FromUI.WatchProperty<T> watcher) {
        for (FromUI.WatchProperty<T> bound : mWatchers.getObservers()) {
            if (bound == watcher) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void unbind(FromUI.WatchProperty<T> watcher) {
        mWatchers.remove(watcher);
    }

    /**
     * Each watcher gets onUnbind before it is removed.
     */
    @Override
    public void unbindAll() {
        for (FromUI.WatchProperty<T> watcher : mWatchers.getObservers()) {
            watcher.onUnbind(this);
        }
        mWatchers.clear();
    }

    /**
     * Sets the values of several properties first and tells their watchers only in done(), in the
     * order the values were set, so no watcher sees a half-updated set of properties.
     */
    public static class SequentialUpdater {
        private final List<Property> mUpdated = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public void set(Property property, Object value) {
            property.mValue = value;
            mUpdated.add(property);
        }

        @SuppressWarnings("unchecked")
        public void done() {
            for (Property property : mUpdated) {
                property.mWatchers.notifyObservers(property.mInvoker, property.mValue, null);
            }
            mUpdated.clear();
        }
    }
}
