/*
 * Cancellation subtype that can only be built from a cause throwable.
 */
package com.draratro.recorder.exception;

public class RecordErrorCancelProcessingException extends CancelProcessingException {
    public RecordErrorCancelProcessingException(Throwable e) {
        super(e);
    }
}
