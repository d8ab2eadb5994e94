/*
 * Holds view property types built on BaseViewProperty. Each one writes its value into the view
 * through setViewValue. A two-way property also reports changes made by the view through
 * listenView, which returns a Runnable that stops the listening.
 */
package com.au.vm.view.utils;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.au.vm.PropertyListener;
import com.au.vm.view.BaseViewProperty;

/**
 * The view properties.
 */
public final class ViewProperty {
    /**
     * Only a holder of nested classes, so it is never instantiated.
     */
    private ViewProperty() {
    }

    /**
     * Text of a TextView.
     */
    public static class Text extends BaseViewProperty<CharSequence> {
        public Text() {
            super(null);
        }

        @Override
        protected void setViewValue(View view, CharSequence text) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * Current page of a ViewPager2, both ways: setting it moves the pager (without animation),
     * and a page the pager moves to becomes its value.
     */
    public static class PagerIndex extends BaseViewProperty<Integer> {
        public PagerIndex(int index) {
            super(index);
        }

        @Override
        public boolean isTwoWay() {
            return true;
        }

        @Override
        protected void setViewValue(View view, Integer index) {
            ViewPager2 pager = (ViewPager2) view;
            // Skipping the page already shown means a value that came from the pager's own
            // onPageSelected is not set back on it; a null index leaves the pager where it is.
            if (index != null && pager.getCurrentItem() != index) {
                pager.setCurrentItem(index, false);
            }
        }

        @Override
        protected Runnable listenView(View view, final PropertyListener<Integer> listener) {
            final ViewPager2 pager = (ViewPager2) view;
            final ViewPager2.OnPageChangeCallback callback = new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // The newly selected page index becomes the property's value.
                    listener.onChanged(position);
                }
            };
            pager.registerOnPageChangeCallback(callback);
            // The Runnable unregisters this same callback instance, so running it ends the
            // listening started here.
            return () -> pager.unregisterOnPageChangeCallback(callback);
        }
    }
}
