package com.weltezo.android.widget;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps line breaks out of short one-line contents (a vote option, say): typed or pasted line
 * breaks are dropped, the rest of the input is kept.
 */
public class ContentInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == '\n' || c == '\r') {
                if (kept == null) {
                    kept = new StringBuilder(source.subSequence(start, i));
                }
            } else if (kept != null) {
                kept.append(c);
            }
        }
        // null keeps the input as it is
        return kept;
    }
}
