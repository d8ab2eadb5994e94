/*
 * Unchecked exception that only passes its message to RuntimeException.
 */
package com.draratro.android.exception;

public class ResourceNotFoundException extends RuntimeException {
    public ResourceNotFoundException(String text) {
        super(text);
    }
}
