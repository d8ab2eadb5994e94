package com.weltezo.android.util;

public class StringUtils {
    /**
     * Removes whitespace from both
     * ends of this String, handling {@code null} by returning
     * {@code null}.
     *
     * @param str the String to be trimmed, may be null
     * @return the trimmed string, {@code null} if null String input
     */
    public static String trim(String str) {
        // Trimming uses Character.isWhitespace on both ends. All-whitespace input gives an empty
        // string, not null.
        return trimStart(trimEnd(str));
    }

    public static String trimEnd(String str) {
        if (str == null) {
            return null;
        }
        int trimEnd = str.length();
        // Stops at index 0, so an empty string is returned unchanged.
        while ((trimEnd > 0) && Character.isWhitespace(str.charAt(trimEnd - 1))) {
            trimEnd--;
        }
        return str.substring(0, trimEnd);
    }

    public static String trimStart(String str) {
        if (str == null) {
            return null;
        }
        int length = str.length();
        int start = 0;
        while ((start < length) && Character.isWhitespace(str.charAt(start))) {
            start++;
        }
        return str.substring(start, length);
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }
}
