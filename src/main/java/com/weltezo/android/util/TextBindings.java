/*
 * Binds an integer value to a TextView's text and visibility through ValueBinding. With hideZero,
 * a null or zero value hides the view with GONE. Otherwise the view is shown with the number as
 * its text, and a null value without hideZero displays "null".
 */
package com.weltezo.android.util;

import android.view.View;
import android.widget.TextView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

public class TextBindings {

    public static ValueBinding bindTextVisibility(TextView textView, boolean hideZero) {
        return new ValueBinding<>(textView, (TextView v, Integer text) -> {
            updateTextValue(hideZero, v, text);
        });
    }

    private static void updateTextValue(boolean hideZero, TextView v, Integer text) {
        if (hideZero && (text == null || text == 0)) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            v.setText(String.valueOf(text));
        }
    }
}
