/*
 * Index-based list of shuoshuo items, with hooks for switching to the previous or next item and a
 * listener for list updates.
 */
package com.weltezo.android.shuoshuo.player;

import com.weltezo.android.polo.ShuoshuoInfo;

public interface IShuoshuoPlayList {
    boolean isEmpty();

    int indexOf(ShuoshuoInfo info);

    ShuoshuoInfo get(int index);

    void onSwitchToPrev(int currIndex);

    void onSwitchToNext(int currIndex);

    interface ListChangedListener {
        /**
         * 列表有更新时回调。
         */
        void onListUpdate();
    }
}
