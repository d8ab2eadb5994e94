/*
 * Declares an empty public class with no fields, constructors or methods of its own.
 */
package com.weltezo.android.manager.marker;

public class AutoScrollStopMarker {
}
