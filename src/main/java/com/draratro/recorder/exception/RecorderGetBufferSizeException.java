/*
 * Recorder failure whose message includes the error code from the buffer size query.
 */
package com.draratro.recorder.exception;

public class RecorderGetBufferSizeException extends RecorderException {

    public RecorderGetBufferSizeException(int errorCode) {
        super("Recorder get buffer size error: " + errorCode);
    }
}
