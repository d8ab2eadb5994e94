/*
 * Source-only annotation holding the two int request types, public as 1 and private as 2.
 */
package com.weltezo.android.module.user.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UserCons {
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestShuoType {
        int PUBLIC = 1; //公告说说
        int PRIVATE = 2; // 私信说说
    }
}
