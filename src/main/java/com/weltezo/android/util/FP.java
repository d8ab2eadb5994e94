/*
 * Generic one- and two-argument function interfaces that return a value.
 */
package com.weltezo.android.util;

public class FP {

    public interface UnaryFunc<R, A> {
        R apply(A a);
    }

    public interface BinaryFunc<R, A, B> {
        R apply(A a, B b);
    }
}
