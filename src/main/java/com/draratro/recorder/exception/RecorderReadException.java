/*
 * Recorder failure whose message includes the read error code.
 */
package com.draratro.recorder.exception;

public class RecorderReadException extends RecorderException {

    public RecorderReadException(int errorCode) {
        super("Recorder read error " + errorCode);
    }
}
