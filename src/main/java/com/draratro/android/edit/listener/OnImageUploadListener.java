/*
 * Callback contract for a single image upload: a start signal, then success with upload info,
 * failure as a numeric code and message, cancellation, or byte progress.
 */
package com.draratro.android.edit.listener;

import com.weltezo.android.manager.oss.OSSUploadInfo;

public interface OnImageUploadListener {
    void onStart();

    void onSuccess(String path, OSSUploadInfo ossUploadInfo);

    void onFailure(String imagePath, int errCode, String message);

    void onCancel(String imagePath);

    void onProgress(String path, long uploadSize, long totalSize);

}
