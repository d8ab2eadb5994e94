package com.au.beldelix.reflect;

public final class FieldUtils {
    private FieldUtils() {
    }

    /**
     * Value of the first of the named fields that the target's class or a superclass declares.
     */
    public static <T> T readField(Object target, String[] fieldNames) {
        return ReflectUtils.getFieldValue(target, fieldNames);
    }
}
