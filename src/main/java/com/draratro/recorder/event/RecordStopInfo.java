/*
 * Event payload mirroring OnRecordStopListener's arguments: the stop error, the cancellation flag
 * and the RecordInfo.
 */
package com.draratro.recorder.event;

import com.draratro.recorder.model.RecordInfo;

public class RecordStopInfo {

    public Throwable error;
    public boolean cancelled;
    public RecordInfo recordInfo;

    public RecordStopInfo(Throwable error, boolean cancelled, RecordInfo recordInfo) {
        this.error = error;
        this.cancelled = cancelled;
        this.recordInfo = recordInfo;
    }
}
