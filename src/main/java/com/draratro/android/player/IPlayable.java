package com.draratro.android.player;

public interface IPlayable {
    String playId();

    String url();

    String name();

    double progress();

    void progress(double progress);

    long duration();

    void duration(long duration);

    int getPlayState();

    boolean playing();

    void playing(boolean playing);

    void reset();

    static boolean same(IPlayable p1, IPlayable p2) {
        // True for the same instance, including two nulls, or for two non-null items whose playIds
        // match ignoring case. One null and one non-null are never the same.
        return p1 == p2 || ((p1 != null && p2 != null) && p1.playId().equalsIgnoreCase(p2.playId()));
    }
}
