/*
 * Int constants 0 and 1 standing for false and true, with an IntDef that limits annotated ints to
 * them.
 */
package com.weltezo.android.polo;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Cons {
    @IntDef({Boolean.VALUE_FALSE, Boolean.VALUE_TRUE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Boolean {
        int VALUE_FALSE = 0;
        int VALUE_TRUE = 1;
    }
}
