/*
 * Holds the bridge's permission names as compile-time string constants, grouped in an annotation
 * that is kept only in source.
 */
package com.draratro.android.dsbridge.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PermissionConstant {
    @Retention(RetentionPolicy.SOURCE)
    public @interface PERMISSION {
        String WRITE_EXTERNAL_STORAGE = "QX_WRITE_EXTERNAL_STORAGE";
        String LOCATION = "QX_LOCATION";
    }
}
