/*
 * Checks phone numbers and verification codes by length only: 11 and 6 characters, with null
 * failing.
 */
package com.weltezo.android.util;

/**
 * 统一的输入参数校验方法
 */

public class InputValidator {

    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.length() == 11;
    }

    public static boolean isSixDigitCode(String code) {
        return code != null && code.length() == 6;
    }
}
