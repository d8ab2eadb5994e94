package com.weltezo.android.message.pojo;

/**
 * A message the ACCS channel delivered, handed on inside the process; data is the UTF-8 payload
 * (a ResponseMessage as JSON).
 */
public class LocalMessage {
    public String userId;
    public String dataId;
    public String data;

    public LocalMessage(String userId, String dataId, String data) {
        this.userId = userId;
        this.dataId = dataId;
        this.data = data;
    }
}
