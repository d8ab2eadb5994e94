/*
 * Callback contract for uploading one image through the OSS manager. It reports success, failure
 * with the OSS exception, byte progress and cancellation, each keyed by the image path.
 */
package com.draratro.android.edit.listener;

import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSUploadInfo;

public interface OnImageOSSUploadListener {
    void onSuccess(String path, OSSUploadInfo ossUploadInfo);

    void onFailure(String path, OSSUploadInfo ossUploadInfo, OSSException e);

    void onProgress(String path, OSSUploadInfo ossUploadInfo, long uploadSize, long totalSize);

    void onCancel(String imagePath);
}
