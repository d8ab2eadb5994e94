package com.weltezo.android.widget;

import android.text.InputFilter;

/**
 * Caps a title field at {@link #MAX_LENGTH} characters. That is above the 50 the edit screens
 * accept, so a title that is too long still shows as over the limit (red counter, publish error)
 * before input stops.
 */
public class TitleLengthFilter extends InputFilter.LengthFilter {
    public static final int MAX_LENGTH = 60;

    public TitleLengthFilter() {
        super(MAX_LENGTH);
    }
}
