/*
 * Recorder failure with a caller-supplied message, thrown for example by WavFileProcessor.
 */
package com.draratro.recorder.exception;

public class RecorderProcessException extends RecorderException {

    public RecorderProcessException(String message) {
        super(message);
    }
}
