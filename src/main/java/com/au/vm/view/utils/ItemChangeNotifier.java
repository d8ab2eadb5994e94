package com.au.vm.view.utils;

/**
 * Told by an ObservableItem when its values change.
 */
public interface ItemChangeNotifier<T> {
    /**
     * @param propertyName VMItem name of the changed property
     */
    void notifyPropertyChanged(ObservableItem<T> data, String propertyName, Object newValue);

    /**
     * Any number of the item's properties have changed.
     */
    void notifyItemChanged(ObservableItem<T> data);
}
