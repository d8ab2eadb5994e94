/*
 * Gives every OnFileUploadListener callback an empty body, so a subclass overrides only the events
 * it needs. Unlike FileUploader.UploadListenerAdapter, it also covers onSingleUploadCompleted and
 * onUploadError.
 */
package com.draratro.android.publish.listener;

import com.weltezo.android.manager.oss.OSSUploadInfo;

public abstract class FileUploadListenerAdapter implements OnFileUploadListener {
    @Override
    public void onUploadProgress(long current, long total) {

    }

    @Override
    public void onSingleUploadCompleted(String path, OSSUploadInfo uploadInfo) {

    }

    @Override
    public void onUploadStart() {

    }

    @Override
    public void onUploadCancel() {

    }

    @Override
    public void onUploadError(int code, String msg) {

    }

    @Override
    public void onUploadCompleted() {

    }
}
