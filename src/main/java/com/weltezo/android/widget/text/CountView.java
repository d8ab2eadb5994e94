package com.weltezo.android.widget.text;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shows a count. {@link #setCount} shows a new value at once; {@link #calculateChangeNum} changes
 * it by a step and rolls the new number in, from below when it grows and from above when it
 * shrinks.
 */
public class CountView extends AppCompatTextView {
    private static final long ROLL_DURATION_MS = 200;
    private int count;

    public CountView(Context context) {
        this(context, null);
    }

    public CountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(String.valueOf(count));
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        animate().cancel();
        setTranslationY(0f);
        setText(String.valueOf(count));
    }

    /** Adds change (negative to take away) to the count. */
    public void calculateChangeNum(int change) {
        setCount(count + change);
        if (change == 0) {
            return;
        }
        float from = (change > 0 ? 1 : -1) * (getHeight() / 2f);
        setTranslationY(from);
        animate().translationY(0f).setDuration(ROLL_DURATION_MS).start();
    }
}
