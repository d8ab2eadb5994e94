package com.weltezo.android.widget;

/**
 * A title is one line even where its field wraps over several: line breaks typed or pasted into
 * it are dropped.
 */
public class TitleInputFilter extends ContentInputFilter {
}
