/*
 * Registers the lifecycle owner itself with the default EventBus when it is created and
 * unregisters it when it is destroyed. The owner must add this observer to its lifecycle and must
 * declare subscriber methods.
 */
package com.weltezo.android.component;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import org.greenrobot.eventbus.EventBus;

public class EventBusComponent implements DefaultLifecycleObserver {

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        EventBus.getDefault().register(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        EventBus.getDefault().unregister(owner);
    }
}
