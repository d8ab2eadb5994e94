/*
 * Storage-shortage exception: a RecorderException whose message is fixed by its no-argument
 * constructor.
 */
package com.draratro.android.edit.exception;

import com.draratro.recorder.exception.RecorderException;

/**
 * 存储空间不足异常
 */
public class StorageSpaceException extends RecorderException {
    public StorageSpaceException() {
        super("存储空间不足");
    }
}
