/*
 * Defines the string values sent with a view model's request event to mark a request's start,
 * success or failure.
 */
package com.weltezo.android.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VMCons {

    /**
     * Fields of an annotation type are implicitly static final constants, so they can serve as
     * switch case labels.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface VMRequestState {

        String VM_REQUEST_START = "vm_request_start";
        String VM_REQUEST_FAILURE = "vm_request_failure";
        String VM_REQUEST_SUCCESS = "vm_request_success";
    }
}
