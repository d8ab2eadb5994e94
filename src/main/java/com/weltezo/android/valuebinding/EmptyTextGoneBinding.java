/*
 * A TextView value binding whose consumer reads two sentinel strings, GONE and VISIBLE, as
 * visibility commands that leave the current text untouched. Any other string is set as the text,
 * and the view is hidden when that string is null or empty.
 */
package com.weltezo.android.valuebinding;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

public class EmptyTextGoneBinding extends ValueBinding<TextView, String> {
    public static final String GONE = "com.weltezo.android.valuebinding.EmptyTextGoneBinding.GONE";
    public static final String VISIBLE = "com.weltezo.android.valuebinding.EmptyTextGoneBinding.VISIBLE";

    public EmptyTextGoneBinding(TextView context) {
        super(context, null, null, new ValueBinding.ValueConsumer<TextView, String>() {

            @Override
            public void consume(TextView c, String a) {
                applyText(c, a);
            }

            public void applyText(TextView textView, String text) {
                // The sentinels are tested first, so these exact strings are never displayed as
                // text.
                if (GONE.equals(text)) {
                    textView.setVisibility(View.GONE);
                } else if (VISIBLE.equals(text)) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setText(text);
                    // For example, "" sets empty text and hides the view, while "Hi" sets the text
                    // and shows it.
                    textView.setVisibility(TextUtils.isEmpty(text)
                            ? View.GONE : View.VISIBLE);
                }
            }
        });
    }
}
