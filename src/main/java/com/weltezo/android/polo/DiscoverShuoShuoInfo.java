/*
 * Wraps one post for a discovery list; type defaults to 1.
 */
package com.weltezo.android.polo;

public class DiscoverShuoShuoInfo {
    public int type = 1;
    public ShuoshuoInfo recEntity;
}
