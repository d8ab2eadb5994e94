package com.au.pritera;

/**
 * Delivers one event to one observer. Each dispatcher supplies its own, so it decides which
 * callback of the observer the event reaches.
 */
public interface ObserverInvoker<O, E> {
    void call(O observer, E event);
}
