/*
 * Receives an event from a list item: key, position, item, old and new values.
 */
package cn.uc.android.lib.valuebinding.event;


public interface ListItemViewEventHandler<T> {
    void onListItemViewEvent(String key, int position, T item, Object oldValue, Object newValue);
}
