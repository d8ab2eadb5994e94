package com.weltezo.android.manager.oss;

/**
 * 上传状态的监听
 *
 */
public interface OSSUploadListener {

    /**
     * 上传任务进度的监听
     *
     * @param uploadTask   文件信息
     * @param uploadedSize 已上传大小
     * @param totalSize    总大小
     */
    void onProgress(OSSUploadInfo uploadTask, long uploadedSize, long totalSize);

    /**
     * 上传成功
     *
     * @param uploadTask cdn 路径，ossPath，contentMD5，md5等文件信息
     */
    void onSuccess(OSSUploadInfo uploadTask);

    /**
     * 上传失败
     *
     * @param uploadTask 失败信息
     * @param exception  异常内容
     */
    void onFailure(OSSUploadInfo uploadTask, OSSException exception);

}
