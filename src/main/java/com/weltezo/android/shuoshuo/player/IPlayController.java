/*
 * Playback controls for stepping between items, playing, pausing and cancelling, plus queries for
 * the available steps and the play state.
 */
package com.weltezo.android.shuoshuo.player;

public interface IPlayController {

    void prev();

    void next();

    void play();

    void pause();

    void cancel();

    boolean hasPrev();

    boolean hasNext();

    boolean isPlaying();
}
