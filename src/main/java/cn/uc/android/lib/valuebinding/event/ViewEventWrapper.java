package cn.uc.android.lib.valuebinding.event;


/**
 * Attaches listeners to a view and forwards its events to the handler under the given key.
 */
public interface ViewEventWrapper<T> {
    void bindEvent(String key, T view, BatchViewEventHandler handler);
}
