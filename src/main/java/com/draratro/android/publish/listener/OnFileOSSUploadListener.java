package com.draratro.android.publish.listener;

import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSUploadInfo;

public interface OnFileOSSUploadListener {
    void onProgress(String localPath, OSSUploadInfo task, long currentSize, long totalSize);

    void onSuccess(String localPath, OSSUploadInfo uploadInfo);

    void onFailure(String localPath, OSSUploadInfo uploadInfo, OSSException ossException);

    void onCancel(String localPath);
}
