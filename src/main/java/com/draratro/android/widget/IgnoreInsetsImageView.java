/*
 * Image view that marks the system window insets as consumed before its own inset handling runs,
 * so the base class sees them as already used.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class IgnoreInsetsImageView extends AppCompatImageView {
    public IgnoreInsetsImageView(Context context) {
        super(context);
    }

    public IgnoreInsetsImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public IgnoreInsetsImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // consumeSystemWindowInsets returns a copy with the system window insets zeroed.
        return super.onApplyWindowInsets(insets.consumeSystemWindowInsets());
    }
}
