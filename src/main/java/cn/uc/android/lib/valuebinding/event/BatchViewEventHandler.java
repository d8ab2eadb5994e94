package cn.uc.android.lib.valuebinding.event;


/**
 * Receives every view event bound to it; the key tells which event it is.
 */
public interface BatchViewEventHandler {
    void onViewEvent(String key, Object oldValue, Object newValue);
}
