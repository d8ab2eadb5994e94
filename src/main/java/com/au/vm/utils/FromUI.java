package com.au.vm.utils;

import com.au.vm.Property;

/**
 * Watchers that live in the UI.
 */
public final class FromUI {
    private FromUI() {
    }

    /**
     * Watcher of a Property. The property calls it on the main thread.
     */
    public static abstract class WatchProperty<T> {
        /**
         * Called once when bound; property.get() is the current value.
         */
        public abstract void onBind(Property<T> property);

        public abstract void onChanged(Property<T> property, T newValue);

        /**
         * Called by Property.unbindAll before the watcher is dropped.
         */
        public void onUnbind(Property<T> property) {
        }
    }
}
