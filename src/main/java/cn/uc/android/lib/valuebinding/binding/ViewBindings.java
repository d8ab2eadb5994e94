/*
 * Builds a ValueBinding for an Android view from the consumer and provider that the shared
 * ViewBindingContext holds for it; bindView is bindViewWithValue with a null starting value.
 */
package cn.uc.android.lib.valuebinding.binding;

import android.view.View;


public class ViewBindings {

    public static <V extends View, T> ValueBinding<V, T> bindView(V view) {
        return bindViewWithValue(view, null);
    }

    public static <V extends View, T> ValueBinding<V, T> bindViewWithValue(V view, T value) {
        @SuppressWarnings("unchecked") ValueBinding.ValueConsumer<V, T> valueConsumer =
                (ValueBinding.ValueConsumer<V, T>) ViewBindingContext.getInstance().getValueConsumer(view);
        // A view with no registered consumer can't be bound and is rejected with
        // IllegalArgumentException; a missing provider is passed on as null.
        if (valueConsumer != null) {
            ValueBinding.ValueProvider<V, T> valueProvider =
                    ViewBindingContext.getInstance().getValueProvider(view);
            return new ValueBinding<>(view, value, valueProvider, valueConsumer);
        }
        throw new IllegalArgumentException("Cannot auto-bindView for: " + view);
    }
}
