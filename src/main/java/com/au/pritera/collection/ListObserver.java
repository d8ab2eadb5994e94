package com.au.pritera.collection;

/**
 * Observer of an ObservableList.
 */
public interface ListObserver<T> {
    void onUpdate(ObservableList<T> list, ListChange<T> change);
}
