package com.au.callevex;

/**
 * code selects the event; reserved carries its value; status is set only on status replies.
 */
public class PlayEvent{
    //global id
    public String globalId;
    public String tag;//tag
    public PlayStatus status;//状态信息
    public int code;//事件码
    public long reserved;//事件码携带的保留字段

    public PlayEvent(String id, String tag) {
        this.globalId = id;
        this.tag = tag;
    }
}
