/*
 * Gives subclasses a shared, initially empty item list that is never reassigned.
 */
package com.weltezo.android.throttle;

import java.util.ArrayList;

public abstract class ItemList<T> {

    protected final ArrayList<T> items = new ArrayList<>();

}
