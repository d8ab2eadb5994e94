/*
 * Maps View classes to factories that build value consumers and providers for a given view, so a
 * ValueBinding can write to and read from a widget without knowing its type. A single lazily
 * created instance registers built-in factories for text, checked state, progress and images, and
 * callers may add factories by class. A lookup picks the factory registered for the closest
 * matching superclass of the view's runtime class. Each factory wraps the view it was given in a
 * lambda that forwards to a static read or write helper.
 */
package cn.uc.android.lib.valuebinding.binding;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import cn.uc.android.library.log.Logger2;

import java.util.Map;

public class ViewBindingContext {
    private static ViewBindingContext instance;

    /**
     * The unsynchronized null test skips locking once the instance exists; the second test inside
     * the lock stops two racing first callers from each constructing one.
     */
    public static ViewBindingContext getInstance() {
        if (instance == null) {
            synchronized (ViewBindingContext.class) {
                if (instance == null) {
                    instance = new ViewBindingContext();
                }
            }
        }

        return instance;
    }

    /**
     * Keyed by View class with one factory per key; every lookup scans all entries, so its cost
     * grows with the number of registered classes.
     */
    private Map<Class, ValueConsumerCreator> consumerCreators = new ArrayMap<>();
    private Map<Class, ValueProviderCreator> providerCreators = new ArrayMap<>();

    private ViewBindingContext() {
        registerDefaults();
    }

    public <V extends View, T> void registerConsumerCreator(Class<V> clazz, ValueConsumerCreator<V, T> creator) {
        consumerCreators.put(clazz, creator);
    }

    public <V extends View, T> void registerProviderCreator(Class<V> clazz, ValueProviderCreator<V, T> creator) {
        providerCreators.put(clazz, creator);
    }

    public <V extends View, T> ValueBinding.ValueConsumer<V, T> getValueConsumer(V view) {
        ValueConsumerCreator creator = findCreator(view, consumerCreators);
        // Returns null when no registered class is a supertype of the view's class; otherwise a
        // new consumer is built for this view on every call.
        return creator != null ? creator.createValueConsumerForView(view) : null;
    }

    public <V extends View, T> ValueBinding.ValueProvider<V, T> getValueProvider(V view) {
        ValueProviderCreator creator = findCreator(view, providerCreators);
        return creator != null ? creator.createValueProviderForView(view) : null;
    }

    // Picks the creator registered for the most specific superclass of the view's class
    @Nullable
    private <V extends View, R> R findCreator(V view, Map<Class, R> creators) {
        // A null view throws NullPointerException here, because the runtime class is needed to
        // test each registered key.
        Class viewClass = view.getClass();
        R creator = null;
        Class matchClass = null;
        for (Map.Entry<Class, R> entry : creators.entrySet()) {
            Class cls = entry.getKey();
            if (cls.isAssignableFrom(viewClass)) {
                // A match replaces the current best only if it is a subclass of it, so map order
                // does not matter along one hierarchy: for a CheckBox, TextView and CompoundButton
                // both match, and CompoundButton wins whether it is seen first (TextView then
                // fails this test) or second (TextView.isAssignableFrom(CompoundButton) holds).
                if (matchClass == null || matchClass.isAssignableFrom(cls)) {
                    matchClass = cls;
                    creator = entry.getValue();
                }
            }
        }
        return creator;
    }

    /**
     * Runs from the private constructor before getInstance can return, so the defaults exist
     * before any caller registers its own factories.
     */
    private void registerDefaults() {
        registerConsumerCreator(TextView.class, (ValueConsumerCreator<TextView, Object>) view -> textConsumer(view));
        registerProviderCreator(TextView.class, (ValueProviderCreator<TextView, Object>) view -> textProvider(view));

        registerConsumerCreator(CompoundButton.class, (ValueConsumerCreator<CompoundButton, Object>) view -> checkedConsumer(view));
        registerProviderCreator(CompoundButton.class, (ValueProviderCreator<CompoundButton, Object>) view -> checkedProvider(view));

        registerConsumerCreator(ProgressBar.class, (ValueConsumerCreator<ProgressBar, Object>) view -> progressConsumer(view));
        registerProviderCreator(ProgressBar.class, (ValueProviderCreator<ProgressBar, Object>) view -> progressProvider(view));

        registerConsumerCreator(ProgressBar.class, (ValueConsumerCreator<ProgressBar, Object>) view -> progressValueConsumer(view));
        registerProviderCreator(ProgressBar.class, (ValueProviderCreator<ProgressBar, Object>) view -> progressValueProvider(view));

        registerConsumerCreator(ImageView.class, (ValueConsumerCreator<ImageView, Object>) view -> imageConsumer(view));
        registerProviderCreator(ImageView.class, (ValueProviderCreator<ImageView, Object>) view -> imageProvider(view));
    }

    private static ValueBinding.ValueConsumer textConsumer(final TextView view) {
        // The cast to CharSequence means a non-text value fails with ClassCastException when the
        // binding writes it.
        return (target, value) -> setTextValue(view, (TextView) target, (CharSequence) value);
    }

    private static void setTextValue(TextView view, TextView target, CharSequence value) {
        view.setText(value);
    }

    private static ValueBinding.ValueProvider textProvider(final TextView view) {
        return target -> readText(view, (TextView) target);
    }

    private static String readText(TextView view, TextView target) {
        // Converts to String, so the provider returns a snapshot of the text rather than the
        // view's own CharSequence.
        return view.getText().toString();
    }

    private static ValueBinding.ValueConsumer checkedConsumer(final CompoundButton view) {
        return (target, value) -> setCheckedValue(view, (CompoundButton) target, (Boolean) value);
    }

    private static void setCheckedValue(CompoundButton view, CompoundButton target, Boolean value) {
        // Unboxing means a null Boolean throws NullPointerException, so bindings on checkable
        // views need non-null values.
        view.setChecked(value);
    }

    private static ValueBinding.ValueProvider checkedProvider(final CompoundButton view) {
        return target -> readChecked(view, (CompoundButton) target);
    }

    private static Boolean readChecked(CompoundButton view, CompoundButton target) {
        return view.isChecked();
    }

    private static ValueBinding.ValueConsumer progressConsumer(final ProgressBar view) {
        return (target, value) -> applyProgress(view, (ProgressBar) target, (Integer) value);
    }

    private static void applyProgress(ProgressBar view, ProgressBar target, Integer value) {
        // The Integer is unboxed, so a null progress value throws NullPointerException.
        view.setProgress(value);
    }

    private static ValueBinding.ValueProvider progressProvider(final ProgressBar view) {
        return target -> readProgress(view, (ProgressBar) target);
    }

    private static Integer readProgress(ProgressBar view, ProgressBar target) {
        return view.getProgress();
    }

    private static ValueBinding.ValueConsumer progressValueConsumer(final ProgressBar view) {
        return (target, value) -> setProgressValue(view, (ProgressBar) target, (Integer) value);
    }

    private static void setProgressValue(ProgressBar view, ProgressBar target, Integer value) {
        view.setProgress(value);
    }

    private static ValueBinding.ValueProvider progressValueProvider(final ProgressBar view) {
        return target -> readProgressValue(view, (ProgressBar) target);
    }

    private static Integer readProgressValue(ProgressBar view, ProgressBar target) {
        return view.getProgress();
    }

    private static ValueBinding.ValueConsumer imageConsumer(final ImageView view) {
        return (target, value) -> setImageValue(view, (ImageView) target, value);
    }

    private static void setImageValue(ImageView view, ImageView target, Object value) {
        if (value instanceof Drawable) {
            view.setImageDrawable((Drawable) value);
        } else {
            // Only Drawable values are applied; anything else, null included, is logged with its
            // class and leaves the current image unchanged, so writing null does not clear the
            // image.
            Logger2.log("unsupported data type for ImageView: %s", value != null ? value.getClass() : null);
        }
    }

    private static ValueBinding.ValueProvider imageProvider(final ImageView view) {
        return target -> readImage(view, (ImageView) target);
    }

    private static Drawable readImage(ImageView view, ImageView target) {
        return view.getDrawable();
    }

    // ---------------------------- API -----------------------------

    public interface ValueConsumerCreator<V extends View, T> {
        /**
         * Receives the view being looked up, already matched by class, and returns the consumer
         * that the binding will use for it.
         */
        ValueBinding.ValueConsumer<V, T> createValueConsumerForView(V view);
    }

    public interface ValueProviderCreator<V extends View, T> {
        ValueBinding.ValueProvider<V, T> createValueProviderForView(V view);
    }
}
