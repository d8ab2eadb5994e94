/*
 * Forwards clicks from a WeltezoHeaderView's end listener to the handler under the given event
 * name. The event value is null and the header is the source.
 */
package com.weltezo.android.valuebinding.event;

import android.view.View;

import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;

import com.weltezo.android.widget.WeltezoHeaderView;

public class HeaderEventWrapper implements ViewEventWrapper<WeltezoHeaderView> {

    @Override
    public void bindEvent(String viewEvent, WeltezoHeaderView viewObject, BatchViewEventHandler viewEventHandler) {
        bindEndClickEvent(viewEvent, viewObject, viewEventHandler);
    }

    public void bindEndClickEvent(String viewEvent, WeltezoHeaderView viewObject, BatchViewEventHandler viewEventHandler) {
        // Registered through setOnEndClickListener, so only that listener on the header reports
        // this event.
        viewObject.setOnEndClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewEventHandler.onViewEvent(viewEvent, null, viewObject);
            }
        });
    }
}
