/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.weltezo.android.shuoshuo.placeholder;

public class Placeholder {
}
