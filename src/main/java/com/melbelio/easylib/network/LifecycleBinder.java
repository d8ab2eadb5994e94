/*
 * Builds RxLifecycle transformers from an androidx LifecycleOwner: one ends the stream at the
 * event opposite the current state, the other at a given event.
 */
package com.melbelio.easylib.network;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle;
import com.trello.rxlifecycle2.LifecycleTransformer;

public class LifecycleBinder {
    public static <T> LifecycleTransformer<T> bindLifecycle(LifecycleOwner lifecycleOwner) {
        return AndroidLifecycle.createLifecycleProvider(lifecycleOwner).bindToLifecycle();
    }

    public static <T> LifecycleTransformer<T> bindLifecycleUntil(LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
        return AndroidLifecycle.createLifecycleProvider(lifecycleOwner).bindUntilEvent(event);
    }
}
