package com.weltezo.android.shuoshuo.event;

/**
 * Posted on the EventBus when the shuoshuo with this publishId has been deleted.
 */
public class DeleteShuoshuoEvent {
    public int publishId;

    public DeleteShuoshuoEvent(int publishId) {
        this.publishId = publishId;
    }
}
