/*
 * Wraps one playable as a list of length one, so the controller can play it but never move to a
 * next or previous item.
 */
package com.draratro.android.player.global;

import com.draratro.android.audio.pojo.AudioDetailPlayable;

public class SingleItemPlayList implements IPlayList {
    private AudioDetailPlayable playable;

    public SingleItemPlayList(AudioDetailPlayable playable) {
        this.playable = playable;
    }

    @Override
    public int indexOf(AudioDetailPlayable playable) {
        // Matched by reference, not equals.
        return this.playable == playable ? 0 : -1;
    }

    @Override
    public AudioDetailPlayable get(int index) {
        return index == 0 ? playable : null;
    }

    @Override
    public boolean isEmpty() {
        // Reported as non-empty even if the wrapped playable is null.
        return false;
    }

    @Override
    public void onSwitchToNext(int position) {
    }

    @Override
    public void onSwitchToPrev(int position) {
    }
}
