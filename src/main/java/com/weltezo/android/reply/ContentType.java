/*
 * Source-retained int constants naming reply content kinds: text is 1 and audio is 2.
 */
package com.weltezo.android.reply;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ContentType {
    int TEXT = 1;
    int AUDIO = 2;
}
