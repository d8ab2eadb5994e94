/*
 * Mutable record for one file upload. It holds the local path, the derived object key and hashes,
 * the resulting OSS and CDN paths, the eTag, the running SDK task and a state code.
 * OSSUploadManager fills the hashes and key in createUploadInfo, then writes the state, paths and
 * eTag as the upload proceeds.
 */
package com.weltezo.android.manager.oss;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 阿里云 OSS 文件上传信息
 *
 */

public class OSSUploadInfo {

    /**
     * 任务的ID
     */
    public String taskId;

    /**
     * 设定的objectKey
     */
    public String objectKey;

    /**
     * 本地文件路径
     */
    public String localFilePath;

    /**
     * OSS 新建的文件路径, 非 cdn 路径
     */
    public String ossFilePath;

    /**
     * cdn 文件路径,
     */
    public String cdnFilePath;

    /**
     * 资源类型: 图片，音频。
     */
    public int resType = ResType.IMAGE;

    /**
     * upload state {@link State}
     */
    @State
    int state;


    /**
     * 文件 md5 的 Base64 编码（Content-MD5）
     */
    public String contentMD5;

    /**
     * 文件的md5
     */
    public String md5;

    /**
     * oss 返回的etag
     */
    public String eTag;

    /**
     * Upload Task
     */
    public OSSAsyncTask uploadTask;

    /**
     * identify file group
     */
    public String taskTag;

    /**
     * taskId is set to the local path, so two infos built from the same file share a taskId.
     */
    public OSSUploadInfo(String localFilePath) {
        this.localFilePath = localFilePath;
        this.taskId = localFilePath;
    }

    @Override
    public String toString() {
        // Leaves out resType and cdnFilePath.
        return "OSSUploadTask{" +
                "id='" + taskId + '\'' +
                ", objectKey='" + objectKey + '\'' +
                ", localFilePath='" + localFilePath + '\'' +
                ", ossFilePath='" + ossFilePath + '\'' +
                ", state=" + state +
                ", contentMD5='" + contentMD5 + '\'' +
                ", md5='" + md5 + '\'' +
                ", eTag='" + eTag + '\'' +
                ", taskTag='" + taskTag + '\'' +
                '}';
    }

    /**
     * state stays 0, which matches none of these constants, until doUpload sets STATE_UPLOADING.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
        //正在上传
        int STATE_UPLOADING = 1;
        //上传成功
        int STATE_SUCCESS = 2;
        //上传出错
        int STATE_ERROR = 3;
    }

    /**
     * Values for resType, which defaults to IMAGE.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResType {
        //音频
        int AUDIO = 1;
        //图片
        int IMAGE = 2;
    }

}
