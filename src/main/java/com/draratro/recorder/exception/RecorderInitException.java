/*
 * Recorder failure with a fixed message for audio recorder initialization.
 */
package com.draratro.recorder.exception;

public class RecorderInitException extends RecorderException {

    public RecorderInitException() {
        super("Init audio recorder error");
    }
}
