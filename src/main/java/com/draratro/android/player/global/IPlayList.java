/*
 * Index-based play list for GlobalPlayController, which reads a null from get as no item and
 * reports moves through the onSwitch methods.
 */
package com.draratro.android.player.global;

import com.draratro.android.audio.pojo.AudioDetailPlayable;

public interface IPlayList {
    int indexOf(AudioDetailPlayable playable);

    AudioDetailPlayable get(int index);

    boolean isEmpty();

    void onSwitchToNext(int position);

    void onSwitchToPrev(int position);

    interface ListChangedListener{
        void onListUpdate();
    }
}
