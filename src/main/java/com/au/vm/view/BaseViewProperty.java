package com.au.vm.view;

import android.view.View;

import com.au.vm.Property;
import com.au.vm.PropertyListener;
import com.au.vm.utils.FromUI;

/**
 * A Property shown in views. A two-way property also takes the values the user gives the view.
 */
public abstract class BaseViewProperty<T> extends Property<T> {

    public BaseViewProperty(T value) {
        super(value);
    }

    /**
     * Shows the current value in the view, then every new one, until unbindAll.
     */
    public void bind(View view) {
        bind(new ViewWatcher(view));
    }

    public boolean isTwoWay() {
        return false;
    }

    protected abstract void setViewValue(View view, T value);

    /**
     * A two-way property starts listening to the view here, handing each value the view takes to
     * listener, and returns what stops listening.
     */
    protected Runnable listenView(View view, PropertyListener<T> listener) {
        return null;
    }

    private class ViewWatcher extends FromUI.WatchProperty<T> {
        private final View mView;
        private Runnable mStopListening;

        ViewWatcher(View view) {
            mView = view;
        }

        @Override
        public void onBind(Property<T> property) {
            setViewValue(mView, property.get());
            if (isTwoWay() && mStopListening == null) {
                // A value from the view goes to every watcher but this one, so it is not written
                // back into the view it came from.
                mStopListening = listenView(mView, value -> set(value, this));
            }
        }

        @Override
        public void onChanged(Property<T> property, T newValue) {
            setViewValue(mView, newValue);
        }

        @Override
        public void onUnbind(Property<T> property) {
            if (mStopListening != null) {
                mStopListening.run();
                mStopListening = null;
            }
        }
    }
}
