/*
 * Forwards focus changes of an EditText to a BatchViewEventHandler under the given event name. The
 * new focus state is passed as the event value, and the EditText as the source.
 */
package com.weltezo.android.valuebinding;

import android.view.View;
import android.widget.EditText;

import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;

public class EditTextFocusEventWrapper implements ViewEventWrapper<EditText> {

    @Override
    public void bindEvent(String viewEvent, EditText viewObject, BatchViewEventHandler viewEventHandler) {
        bindFocusEvent(viewEvent, viewObject, viewEventHandler);
    }

    public void bindFocusEvent(String viewEvent, EditText editText, BatchViewEventHandler handler) {
        // setOnFocusChangeListener replaces any focus listener already set on this EditText.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                handler.onViewEvent(viewEvent, hasFocus, editText);
            }
        });
    }
}
