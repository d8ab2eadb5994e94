/*
 * Holds only a callback interface reporting the newly selected page position.
 */
package com.weltezo.android.widget;

public class CommonTabContainer {

    public interface OnPageChangeListener {

        void onChanged(int position);
    }
}
