/*
 * Unchecked base for recorder failures, each carrying a message.
 */
package com.draratro.recorder.exception;

/**
 * 录制器异常
 */
public class RecorderException extends RuntimeException {

    public RecorderException(String message) {
        super(message);
    }
}
