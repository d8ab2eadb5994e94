package com.draratro.recorder.listener;

import com.draratro.recorder.model.RecordInfo;

public interface OnRecordStopListener {
    /**
     * info carries the file path, duration, file size and the reached-max-duration flag.
     */
    void onRecordStop(Throwable throwable, boolean isCancelled, RecordInfo info);
}
