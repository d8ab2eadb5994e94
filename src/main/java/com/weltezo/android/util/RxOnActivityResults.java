package com.weltezo.android.util;

public class RxOnActivityResults {

    /**
     * Supplies a value only when get() is called.
     */
    @FunctionalInterface
    public interface Lazy<V> {
        /**
         * Gets a value.
         *
         * @return the value
         */
        V get();
    }

    static final String TAG = "RxOnActivityResults";
}
