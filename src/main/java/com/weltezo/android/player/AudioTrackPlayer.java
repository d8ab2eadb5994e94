/*
 * Declares a shared single-thread executor, a prepared callback and five player states; it holds
 * no playback logic itself.
 */
package com.weltezo.android.player;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioTrackPlayer {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface OnPreparedListener {
        void onPrepared(AudioTrackPlayer audioTrackPlayer);
    }

    public enum State {
        UNINIT, PREPARE, PLAYING, PAUSE, STOP
    }
}
