/*
 * Throws IllegalStateException when a condition is false, or IllegalArgumentException from
 * checkArgument.
 */
package com.au.beldelix.check;

/**
 * Checks that always apply, in release builds too: a failed one throws.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void check(boolean condition) {
        check(condition, null);
    }

    public static void check(boolean condition, String message) {
        if (!condition) {
            // check(boolean), checkTrue and checkState pass null here, leaving the exception
            // without a detail message.
            throw new IllegalStateException(message);
        }
    }

    public static void checkTrue(boolean condition) {
        check(condition, null);
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkState(boolean condition) {
        check(condition, null);
    }
}
