/*
 * Lets list items report their row kind from the source-only Type constants: normal, placeholder
 * or network error.
 */
package com.draratro.android.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IItemType {

    int itemType();

    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
        int NORMAL = 0;
        int PLACEHOLDER = 1;
        int NETWORK_ERROR = 2;
    }
}
