/*
 * Callback fired when recording stops, with any error, a cancellation flag and the RecordInfo.
 */
package com.draratro.recorder.listener;

import com.draratro.recorder.model.RecordInfo;

public interface OnRecordStopListener {
    void onRecordStop(Throwable throwable, boolean isCancelled, RecordInfo info);
}
