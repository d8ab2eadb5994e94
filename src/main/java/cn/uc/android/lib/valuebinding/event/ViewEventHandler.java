package cn.uc.android.lib.valuebinding.event;


/**
 * Handles the view events of one key.
 */
public interface ViewEventHandler<T> {
    void onViewEvent(T oldValue, Object newValue);
}
