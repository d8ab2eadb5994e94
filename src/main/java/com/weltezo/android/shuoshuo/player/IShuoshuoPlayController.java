/*
 * Playback controls for shuoshuo items: play, pause, cancel and guarded previous/next stepping.
 */
package com.weltezo.android.shuoshuo.player;

public interface IShuoshuoPlayController {

    void cancel();

    void play();

    void pause();

    boolean isPlaying();

    void prev();

    void next();

    boolean hasPrev();

    boolean hasNext();

}
