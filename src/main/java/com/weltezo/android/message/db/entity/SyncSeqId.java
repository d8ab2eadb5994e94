package com.weltezo.android.message.db.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Position of the message sync: the last seqId the server handed out, kept in the single row with
 * id 0, and when it was stored.
 */
@Entity(tableName = "sync_seq_id")
public class SyncSeqId {

    @PrimaryKey
    public int id;

    public long seqId;

    public long timestamp;

    public SyncSeqId(long seqId) {
        this.id = 0;
        this.seqId = seqId;
        this.timestamp = System.currentTimeMillis();
    }
}
