/*
 * Source-only int constants marking data from network (0) or local (1).
 */
package com.draratro.android.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DataSource {
    int NETWORK = 0;
    int LOCAL = 1;
}
