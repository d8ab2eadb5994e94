package cn.uc.android.lib.valuebinding.event;


/**
 * Handles an event fired by a view model, with the data fired along with it.
 */
public interface VmEventHandler<T> {
    void onEvent(T data);
}
