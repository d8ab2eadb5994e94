/*
 * Base for click wrappers that drop clicks arriving within 500 ms of the last accepted click.
 * Clicks that survive are passed to the subclass's onDebouncedClick together with the event name,
 * view and handler.
 */
package com.weltezo.android.valuebinding.event;

import android.view.View;

import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;

/**
 * 简单的点击事件处理, 防抖处理.
 *
 * @param <T> View类型
 */
public abstract class ClickDebounceEventWrapper<T extends View> implements ViewEventWrapper<T> {

    @Override
    public void bindEvent(String viewEvent, T viewObject, BatchViewEventHandler viewEventHandler) {
        bindClickEvent(viewEvent, viewObject, viewEventHandler);
    }

    protected abstract void onDebouncedClick(String viewEvent, T viewObject,
                                             BatchViewEventHandler viewEventHandler);

    public void bindClickEvent(String viewEvent, T viewObject, BatchViewEventHandler viewEventHandler) {
        viewObject.setOnClickListener(new View.OnClickListener() {

            // The timestamp is kept per listener, so each bound view debounces on its own. It
            // starts at 0, so the first click passes.
            private long lastClickTime;

            @Override
            public void onClick(View v) {
                long clickTime = System.currentTimeMillis();
                // For example, if a click is accepted at 1000, one at 1400 is dropped (a gap of
                // 400) and one at 1501 is accepted. Dropped clicks do not move the window.
                if (clickTime - lastClickTime > 500) {
                    lastClickTime = clickTime;
                    onDebouncedClick(viewEvent, viewObject, viewEventHandler);
                }
            }
        });
    }

}
