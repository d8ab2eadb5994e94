/*
 * Unchecked cancellation signal; the no-argument form uses a fixed message, the other wraps a
 * cause.
 */
package com.draratro.recorder.exception;

/**
 * 取消处理异常
 */
public class CancelProcessingException extends RuntimeException {
    public CancelProcessingException() {
        super("cancel processing");
    }

    public CancelProcessingException(Throwable cause) {
        super(cause);
    }
}
