/*
 * Recorder failure with a fixed message for starting the Android recorder.
 */
package com.draratro.recorder.exception;

public class RecorderStartException extends RecorderException {

    public RecorderStartException() {
        super("Start Android audioRecorder error");
    }
}
