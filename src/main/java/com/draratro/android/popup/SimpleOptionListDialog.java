/*
 * Holds only a callback type reporting a chosen option's index and text.
 */
package com.draratro.android.popup;

public class SimpleOptionListDialog {
    public interface ItemClickListener {
        void onClickItem(int which, String text);
    }
}
