package com.au.pritera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the observers of one dispatcher in registration order. Observers may be added or removed
 * from any thread, also while an event is being delivered.
 */
public class ObserverHolder<O> {

    /**
     * Creates the invoker a dispatcher delivers its events through.
     */
    public interface ObserverInvokerCreator {
        ObserverInvoker create();
    }

    private final List<O> mObservers = new CopyOnWriteArrayList<>();

    /**
     * A null observer, or one that is already held, is ignored.
     */
    public void add(O observer) {
        if (observer != null) {
            ((CopyOnWriteArrayList<O>) mObservers).addIfAbsent(observer);
        }
    }

    public void remove(O observer) {
        mObservers.remove(observer);
    }

    public void clear() {
        mObservers.clear();
    }

    /**
     * A copy, so the caller may iterate it while observers come and go.
     */
    public List<O> getObservers() {
        return new ArrayList<>(mObservers);
    }

    /**
     * Calls every observer except excludeObserver, in registration order.
     */
    public <E> void notifyObservers(ObserverInvoker<O, E> invoker, E event, O excludeObserver) {
        for (O observer : mObservers) {
            if (observer != excludeObserver) {
                invoker.call(observer, event);
            }
        }
    }
}
