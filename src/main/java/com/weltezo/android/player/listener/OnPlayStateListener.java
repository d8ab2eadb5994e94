/*
 * Playback callbacks: each frame's bytes, start, and stop with its position and a pause flag.
 */
package com.weltezo.android.player.listener;

public interface OnPlayStateListener {

    void onFrameRead(byte[] bytes, int size);

    void onPlayStart();

    void onPlayStop(long position, boolean isPause);
}
