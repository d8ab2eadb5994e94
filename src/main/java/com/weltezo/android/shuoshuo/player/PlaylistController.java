package com.weltezo.android.shuoshuo.player;

import com.draratro.android.log.AppLogger;

/**
 * Holds the play list the shuoshuo player currently follows and the index playing in it. The page
 * flag names the activity the player notification returns to.
 */
public class PlaylistController {
    private static final PlaylistController sInstance = new PlaylistController();

    private IShuoshuoPlayList mPlayList;
    private int mCurrentIndex = -1;

    public static PlaylistController getInstance() {
        return sInstance;
    }

    private PlaylistController() {
    }

    /**
     * A new list starts with no current index; setting the list already current keeps it.
     */
    public void setPlayList(IShuoshuoPlayList playList, String pageFlag) {
        if (mPlayList != playList) {
            mPlayList = playList;
            mCurrentIndex = -1;
            AppLogger.log("set shuoshuo play list to :%s", playList);
            PlayerNotification.getInstance().setActivityClassName(pageFlag);
        }
    }

    public boolean isCurrentPlayList(IShuoshuoPlayList playList) {
        return playList != null && mPlayList == playList;
    }

    public void setCurrentIndex(int index) {
        mCurrentIndex = index;
    }

    /**
     * -1 while nothing of the current list plays.
     */
    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Leaves the current list; nothing plays until a list is set again.
     */
    public void stop() {
        mPlayList = null;
        mCurrentIndex = -1;
    }
}
