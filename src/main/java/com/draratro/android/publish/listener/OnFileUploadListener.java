/*
 * Batch upload callbacks from FileUploader; progress reports cumulative bytes against the total
 * size of all files, including files already uploaded.
 */
package com.draratro.android.publish.listener;

import com.weltezo.android.manager.oss.OSSUploadInfo;

public interface OnFileUploadListener {
    void onUploadProgress(long current, long total);
    void onSingleUploadCompleted(String path, OSSUploadInfo uploadInfo);
    void onUploadStart();
    void onUploadCancel();
    void onUploadCompleted();
    void onUploadError(int code, String msg);
}
