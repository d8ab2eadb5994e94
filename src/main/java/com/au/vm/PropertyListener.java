/*
 * Callback for one new value, such as a view's input to its property.
 */
package com.au.vm;

public interface PropertyListener<T> {
    void onChanged(T value);
}
