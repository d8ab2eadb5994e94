/*
 * Plain pair of a user id and an integer status, received by EventBus subscribers such as
 * FollowFeedFragment.
 */
package com.draratro.android.follow;

public class FollowEvent {
    public long userId;
    public int status;

    public FollowEvent(long userId, int status) {
        this.userId = userId;
        this.status = status;
    }
}
