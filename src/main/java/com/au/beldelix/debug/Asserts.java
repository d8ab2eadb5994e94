package com.au.beldelix.debug;

/**
 * Same checks as {@link com.au.beldelix.scheduling.Asserts}, under the name some callers import.
 */
public final class Asserts {
    private Asserts() {
    }

    public static void assertTrue(boolean condition) {
        com.au.beldelix.scheduling.Asserts.assertTrue(condition);
    }

    public static void assertTrue(boolean condition, String message) {
        com.au.beldelix.scheduling.Asserts.assertTrue(condition, message);
    }
}
