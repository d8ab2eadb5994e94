/*
 * Gives a view model an AutoDispose scope, so streams bound to it are disposed when it is cleared.
 * Lifecycle events live in a behavior subject that starts at CREATED and moves to CLEARED in
 * onCleared. The corresponding-events function tells AutoDispose which event ends a subscription
 * made at the current one.
 */
package com.melbelio.easylib.base.vm;

import android.app.Application;

import androidx.annotation.NonNull;

import com.uber.autodispose.lifecycle.CorrespondingEventsFunction;
import com.uber.autodispose.lifecycle.LifecycleEndedException;
import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * 支持自动停止管理的 ViewModel 基类
 */
public class AutoDisposeViewModel extends BaseViewModel implements LifecycleScopeProvider<AutoDisposeViewModel.ViewModelEvent>
{

    /**
     * Only CREATED has an end event; binding once the latest event is CLEARED throws
     * LifecycleEndedException.
     */
    private static final CorrespondingEventsFunction<ViewModelEvent> DEFAULT_CORRESPONDING_EVENTS =
            event -> {
                switch (event)
                {
                    case CREATED: // Lifecycle started event
                        return ViewModelEvent.CLEARED; // Map to CLEARED
                    default:
                        throw new LifecycleEndedException("Cannot bind to ViewModel lifecycle after onCleared.");
                }
            };

    protected BehaviorSubject<ViewModelEvent> lifecycleEvents = BehaviorSubject.createDefault(ViewModelEvent.CREATED);

    public AutoDisposeViewModel(@NonNull Application application)
    {
        super(application);
    }


    @Override
    public Observable<ViewModelEvent> lifecycle()
    {
        // hide() exposes the events read-only, so callers of lifecycle() cannot push events into
        // the subject.
        return lifecycleEvents.hide();
    }

    @Override
    public CorrespondingEventsFunction<ViewModelEvent> correspondingEvents()
    {
        return DEFAULT_CORRESPONDING_EVENTS;
    }

    @Override
    public ViewModelEvent peekLifecycle()
    {
        return lifecycleEvents.getValue();
    }

    @Override
    public void onCleared()
    {
        // Emitted before the parent cleanup, so bound streams are disposed first.
        lifecycleEvents.onNext(ViewModelEvent.CLEARED);
        super.onCleared();
    }


    enum ViewModelEvent
    {
        CREATED,
        CLEARED,
    }
}
