/*
 * Stores per-item playback state for an IPlayable: a three-valued play state, a progress value and
 * a duration. reset() returns the item to its initial reset state with zero progress.
 */
package com.draratro.android.player;

public abstract class BasePlayable implements IPlayable {
    private double progress;
    private long duration;
    // 1 = playing, 0 = paused, 2 = reset state
    private int playState = 2;

    @Override
    public void reset() {
        playState = 2;
        progress = 0;
    }

    @Override
    public int getPlayState() {
        return playState;
    }

    @Override
    public boolean playing() {
        return playState == 1;
    }

    @Override
    public void playing(boolean playing) {
        // Any call here leaves the reset state (2); only reset() sets it back.
        playState = playing ? 1 : 0;
    }

    @Override
    public void progress(double progress) {
        this.progress = progress;
    }

    @Override
    public double progress() {
        return progress;
    }

    @Override
    public long duration() {
        return duration;
    }

    @Override
    public void duration(long duration) {
        // Zero or negative durations are ignored, so an earlier positive value is kept.
        if (duration > 0) this.duration = duration;
    }

    @Override
    public String playId() {
        return String.valueOf(hashCode());
    }
}
