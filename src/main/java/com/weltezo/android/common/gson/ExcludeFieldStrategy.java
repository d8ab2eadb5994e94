/*
 * Tells Gson to leave out every field that carries the ExcludeField annotation. Whole classes are
 * never skipped. Use the shared INSTANCE with the Gson builder's exclusion strategy methods.
 */
package com.weltezo.android.common.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class ExcludeFieldStrategy implements ExclusionStrategy {

    public static final ExcludeFieldStrategy INSTANCE = new ExcludeFieldStrategy();

    @Override
    public boolean shouldSkipField(FieldAttributes attributes) {
        // The check can only find ExcludeField if that annotation is kept at runtime.
        return attributes.getAnnotation(ExcludeField.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> aClass) {
        return false;
    }
}
