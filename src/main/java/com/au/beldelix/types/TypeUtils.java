package com.au.beldelix.types;

public final class TypeUtils {
    private TypeUtils() {
    }

    /**
     * True when a value of type actual can be passed where declared is expected. A primitive and
     * its wrapper count as the same type, so int matches Integer, Number and Object.
     */
    public static boolean matches(Class<?> declared, Class<?> actual) {
        if (declared == null || actual == null) {
            return declared == actual;
        }
        return wrap(declared).isAssignableFrom(wrap(actual));
    }

    private static Class<?> wrap(Class<?> clazz) {
        if (!clazz.isPrimitive()) {
            return clazz;
        }
        if (clazz == Integer.TYPE) {
            return Integer.class;
        }
        if (clazz == Long.TYPE) {
            return Long.class;
        }
        if (clazz == Boolean.TYPE) {
            return Boolean.class;
        }
        if (clazz == Float.TYPE) {
            return Float.class;
        }
        if (clazz == Double.TYPE) {
            return Double.class;
        }
        if (clazz == Short.TYPE) {
            return Short.class;
        }
        if (clazz == Byte.TYPE) {
            return Byte.class;
        }
        if (clazz == Character.TYPE) {
            return Character.class;
        }
        return Void.class;
    }
}
