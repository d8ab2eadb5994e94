package com.au.callevex;

/**
 * Snapshot filled only by the status request; state holds the player's playback state.
 */
public class PlayStatus {
    public String url;//URL
    public long duration;//总时长
    public long position;//当前播放位置
    public int state;//状态
    public boolean playing;//播放或暂停
    public int audioSessionId;//Audio Session
}
