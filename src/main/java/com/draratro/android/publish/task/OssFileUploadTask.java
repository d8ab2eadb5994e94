/*
 * Uploads one local file through the shared OSSUploadManager and reports only the events for that
 * file. start registers an upload listener and a state listener with OSSUploadDispatcher, builds
 * the upload description (MD5, object key, directory tag) and queues it. Each upload callback is
 * ignored unless its task's localFilePath equals this task's stripped path. A success or failure
 * removes both listeners. A cancel, whether seen through cancel() or as a canceled
 * ClientException, is reported once. Call setOssDirectory before start, because the directory is
 * read while the description is built.
 */
package com.draratro.android.publish.task;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSStateListener;
import com.weltezo.android.manager.oss.OSSUploadDispatcher;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.manager.oss.OSSUploadListener;
import com.weltezo.android.manager.oss.OSSUploadManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.publish.listener.OnFileOSSUploadListener;
import com.weltezo.android.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class OssFileUploadTask {

    private String filePath;
    /**
     * The path as given, handed back unchanged in every listener call.
     */
    private String localPath;
    /**
     * Null until start(); while it is null, cancel() does nothing.
     */
    private OSSUploadInfo uploadInfo;
    private OSSStateListener stateListener;
    private OnFileOSSUploadListener listener;
    /**
     * Shared by cancel() and the canceled-failure callback, so the listener receives onCancel only
     * once.
     */
    private boolean cancelNotified;
    private String ossDirectory;

    public OssFileUploadTask(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            throw new IllegalArgumentException("LocalPath can not be null or empty");
        }
        this.localPath = localPath;
        this.filePath = normalizePath(localPath);
    }

    public OssFileUploadTask setOssDirectory(String ossDirectory) {
        this.ossDirectory = ossDirectory;
        return this;
    }

    public OssFileUploadTask setListener(OnFileOSSUploadListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        OSSUploadDispatcher.getInstance().addUploadListener(new OSSUploadListener() {
            @Override
            public void onProgress(OSSUploadInfo task, long currentSize, long totalSize) {
                AppLogger.info("onProgress currentSize = %d,totalSize = %d", currentSize, totalSize);
                if (task.localFilePath.equals(filePath)) {
                    uploadInfo = task;
                    if (listener != null) {
                        listener.onProgress(localPath, task, currentSize, totalSize);
                    }
                }
            }

            @Override
            public void onSuccess(OSSUploadInfo task) {
                AppLogger.info("onSuccess = %s", task);
                AppLogger.info("onSuccess, task.localFilePath: %s", task.localFilePath);
                AppLogger.info("onSuccess, file localPath: %s", filePath);
                if (task.localFilePath.equals(filePath)) {
                    uploadInfo = task;
                    if (listener != null) {
                        listener.onSuccess(localPath, task);
                    }
                    // Stops listening once this file has reached a terminal result; the state
                    // listener can be removed from here because it is held in a field.
                    OSSUploadDispatcher.getInstance().removeUploadListener(this);
                    OSSUploadDispatcher.getInstance().removeStateListener(stateListener);
                }
            }

            @Override
            public void onFailure(OSSUploadInfo task, OSSException ossException) {
                AppLogger.error("onFailure, ossUploadInfo = %s", task);
                AppLogger.info("onFailure, file localPath: %s", filePath);
                AppLogger.error("onFailure exception = %s", Log.getStackTraceString(ossException));
                if (task.localFilePath.equals(filePath)) {
                    uploadInfo = task;
                    if (listener != null) {
                        // A failure caused by a canceled ClientException becomes onCancel, sent
                        // only once; any other failure, including one with a null exception, goes
                        // to onFailure.
                        if (ossException != null && ossException.getCause() instanceof ClientException
                                && ((ClientException) ossException.getCause()).isCanceledException()) {
                            if (!cancelNotified) {
                                listener.onCancel(localPath);
                                cancelNotified = true;
                            }
                        } else {
                            listener.onFailure(localPath, task, ossException);
                        }
                    }
                    OSSUploadDispatcher.getInstance().removeUploadListener(this);
                    OSSUploadDispatcher.getInstance().removeStateListener(stateListener);
                }
            }
        });
        // Reports a dispatcher-wide failure to this file's listener with a null upload info, then
        // removes only itself.
        stateListener = new OSSStateListener() {
            @Override
            public void onFailure(OSSException e) {
                if (listener != null) {
                    listener.onFailure(localPath, null, e);
                }
                OSSUploadDispatcher.getInstance().removeStateListener(this);
            }
        };
        OSSUploadDispatcher.getInstance().addStateListener(stateListener);
        // The field is set before the upload is queued, so cancel() works before any callback
        // arrives.
        uploadInfo = buildUploadInfo(filePath);
        OSSUploadManager.getInstance().startUpload(uploadInfo);
        cancelNotified = false;
    }

    /**
     * Asks the manager to cancel and tells the listener at once, without waiting for a callback; a
     * later canceled-failure callback is then not reported a second time.
     */
    public void cancel() {
        if (uploadInfo != null) {
            OSSUploadManager.getInstance().cancelUpload(uploadInfo);
            if (listener != null && !cancelNotified) {
                listener.onCancel(localPath);
                cancelNotified = true;
            }
        }
    }

    private String normalizePath(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            return null;
        }
        String path = localPath;
        if (localPath.startsWith("file://")) {
            path = localPath.replaceFirst("file://", "");
        }
        return path;
    }

    /**
     * Reads the whole file to compute its MD5. contentMD5 is the Base64 form of the digest, and
     * md5 is the string form used in the object key. If reading fails, both stay null and the key
     * falls back to the plain path. If the file does not exist, the key becomes the current time
     * in milliseconds.
     */
    private OSSUploadInfo buildUploadInfo(String uploadLocalFilePath) {
        String uploadFilePath = normalizePath(uploadLocalFilePath);
        OSSUploadInfo uploadInfo = new OSSUploadInfo(uploadFilePath);
        long start = System.currentTimeMillis();
        String md5 = null;
        String contentMD5 = null;
        try {
            byte[] md5Bytes = BinaryUtil.calculateMd5(uploadFilePath);
            contentMD5 = BinaryUtil.toBase64String(md5Bytes);
            md5 = BinaryUtil.getMd5StrFromBytes(md5Bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int fileType = resolveFileType(uploadFilePath);
        uploadInfo.resType = fileType;
        String objectKey = buildObjectKey(uploadFilePath, md5);
        AppLogger.info("uploadFilePath = %s", uploadFilePath);
        AppLogger.info("getMd5ByFile cost %d ms", System.currentTimeMillis() - start);
        AppLogger.info("getMd5ByFile contentMD5 = %s", contentMD5);
        AppLogger.info("getMd5ByFile md5 = %s", md5);
        if (TextUtils.isEmpty(objectKey)) {
            objectKey = String.valueOf(System.currentTimeMillis());
        }
        uploadInfo.contentMD5 = contentMD5;
        uploadInfo.md5 = md5;
        uploadInfo.objectKey = objectKey;
        // taskTag holds the same directory string that FileUploader passes to cancelByTaskTag.
        uploadInfo.taskTag = ossDirectory;
        return uploadInfo;
    }

    /**
     * Picks a folder from the file kind: img/ for images, audio/ for audio extensions or .pcm, and
     * none otherwise. It then spreads files by the first two pairs of MD5 characters. For example,
     * /sdcard/p.jpg with an md5 m starting ab12 gives img/ab/12/m.jpg; with no md5 it gives
     * img//sdcard/p.jpg.
     */
    private String buildObjectKey(String uploadFilePath, String md5) {
        File file = new File(uploadFilePath);
        if (!file.exists()) {
            return null;
        }

        // The extension keeps its dot and is empty when the path has no dot.
        int dot = uploadFilePath.lastIndexOf(".");
        String ext = dot >= 0 ? uploadFilePath.substring(dot) : "";
        String path = "";
        if (FileUtils.isImage(uploadFilePath)) {
            path = "img/";
        } else if (FileUtils.isAudio(ext) || ".pcm".equalsIgnoreCase(ext)) {
            path = "audio/";
        }

        if (TextUtils.isEmpty(md5)) {
            path = path + uploadFilePath;
        } else {
            String subPath = md5.substring(0, 2) + "/" + md5.substring(2, 4);
            path = path + subPath + "/" + md5 + ext;
            AppLogger.info("getMd5ByFile objectKey = %s", path);
        }

        return path;
    }

    /**
     * Returns 1 for audio extensions or .pcm and 2 for images and every other file, using the same
     * tests as buildObjectKey.
     */
    private int resolveFileType(String uploadFilePath) {
        int dot = uploadFilePath.lastIndexOf(".");
        String ext = dot >= 0 ? uploadFilePath.substring(dot) : "";
        if (FileUtils.isImage(uploadFilePath)) {
            return 2;
        } else if (FileUtils.isAudio(ext) || ".pcm".equalsIgnoreCase(ext)) {
            return 1;
        } else {
            return 2;
        }
    }
}
