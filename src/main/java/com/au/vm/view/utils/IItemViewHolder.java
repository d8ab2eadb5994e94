package com.au.vm.view.utils;

import android.view.View;

import androidx.annotation.NonNull;

import com.au.vm.Property;
import com.au.vm.PropertyListener;

/**
 * ViewHolder wrap, give it to the caller
 */
interface IItemViewHolder {
    /**
     * Get the item's position in dataSet
     * @return Position
     */
    int getItemPosition();

    /**
     * Bind views to property
     * @param view View the view
     * @param propNames String Property names
     */
    void bindChildView(@NonNull View view, String... propNames);

    /**
     * Bind a property
     * @param name String
     * @param listener PropertyListener
     * @param <T> T
     */
    <T> void bindProperty(@NonNull String name, @NonNull PropertyListener<T> listener);

    <T> Property<T> getProperty(String name);

    /**
     * Null until an item has been bound.
     */
    Object getData();

    /**
     * True if any name maps to a VMList property.
     */
    boolean hasListPropertyIn(String... propNames);
}
