/*
 * Uploads a batch of files to one OSS directory and reports a single combined stream of progress
 * and results to an OnFileUploadListener. uploadFiles skips files that already have a url and
 * counts their size as done. It then builds one OssFileUploadTask for each remaining file inside
 * an RxJava flatMap, and each task's callbacks become UploadEvent values handled on the main
 * thread. The uploading flag refuses a new batch while one is running. Set the listener before
 * calling uploadFiles, because the start and early progress callbacks are sent during that call.
 */
package com.draratro.android.publish.upload;

import android.text.TextUtils;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.manager.oss.OSSUploadManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.publish.listener.OnFileOSSUploadListener;
import com.draratro.android.publish.listener.OnFileUploadListener;
import com.draratro.android.publish.pojo.FileUploadInfo;
import com.draratro.android.publish.task.OssFileUploadTask;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class FileUploader {
    /**
     * Set for the length of a batch; cleared on completion, cancel, any error, or an early return.
     */
    private boolean uploading;
    private OnFileUploadListener listener;
    /**
     * Reset when the upload stream is subscribed; keeps cancel() from reporting onUploadCancel
     * twice.
     */
    private boolean cancelNotified;

    private Disposable disposable;
    /**
     * Stored both for the per-file tasks' taskTag and for cancelByTaskTag in cancel().
     */
    private String ossDirectory;
    // 待上传的文件
    private List<FileUploadInfo> pendingFiles;
    // 已上传的文件大小
    private long uploadedSize;
    // 文件总大小
    private long totalSize;
    /**
     * Total size of the files that already had a url when the batch started; added to every
     * progress report.
     */
    private long alreadyUploadedSize;

    /**
     * Leaves onSingleUploadCompleted and onUploadError abstract, so a subclass must handle both.
     */
    public abstract static class UploadListenerAdapter implements OnFileUploadListener {
        @Override
        public void onUploadProgress(long currentSize, long totalSize) {

        }

        @Override
        public void onUploadStart() {

        }

        @Override
        public void onUploadCancel() {

        }

        @Override
        public void onUploadCompleted() {

        }
    }

    private FileUploader() {

    }

    public static FileUploader create() {
        return new FileUploader();
    }

    public void setListener(OnFileUploadListener listener) {
        this.listener = listener;
    }

    public void uploadFile(String ossDirectory, FileUploadInfo fileInfo) {
        List<FileUploadInfo> files = new ArrayList<>();
        files.add(fileInfo);
        uploadFiles(ossDirectory, files);
    }

    public void uploadFiles(final String ossDirectory, final List<FileUploadInfo> files) {
        // A call made while a batch is running is dropped silently, with no callback.
        if (uploading) {
            return;
        }
        uploading = true;
        // onUploadStart is sent before the empty check, so an empty list yields start immediately
        // followed by completed.
        if (listener != null) {
            listener.onUploadStart();
        }

        if (CollectionUtil.isEmpty(files)) {
            if (listener != null) {
                listener.onUploadCompleted();
            }
            uploading = false;
            return;
        }

        pendingFiles = new ArrayList<>();
        totalSize = 0;
        uploadedSize = 0;
        alreadyUploadedSize = 0;
        // For example, sizes 100 with a url and 300 without give totalSize 400 and
        // alreadyUploadedSize 100, a first report of 100 of 400, and one pending file.
        for (FileUploadInfo fileUploadInfo : files) {
            totalSize += fileUploadInfo.size;
            if (!TextUtils.isEmpty(fileUploadInfo.url)) {
                AppLogger.info("upload already upload:    " + fileUploadInfo.url + "   " + fileUploadInfo.size);
                // 已上传的，只记录下上传进度
                fileUploadInfo.uploadedSize = fileUploadInfo.size;
                alreadyUploadedSize += fileUploadInfo.size;
            } else {
                pendingFiles.add(fileUploadInfo);
            }
        }
        if (alreadyUploadedSize > 0) {
            if (listener != null) {
                listener.onUploadProgress(alreadyUploadedSize, totalSize);
            }
        }

        // When every file is already uploaded, completion is reported without contacting OSS.
        if (CollectionUtil.isEmpty(pendingFiles)) {
            if (listener != null) {
                listener.onUploadCompleted();
            }
            uploading = false;
            return;
        }

        this.ossDirectory = ossDirectory;

        // Local paths that reported success; each path is counted once, even if its success event
        // repeats.
        final List<String> uploadedFiles = new ArrayList<>();
        // 创建异步任务：上传OSS
        disposable = buildUploadObservable()
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        cancelNotified = false;
                    }
                })
                .subscribe(new Consumer<UploadEvent>() {
                    @Override
                    public void accept(UploadEvent uploadEvent) throws Exception {
                        // The checks run in this order because a progress event has success false
                        // and a cancel event has both flags false; an event that matches none of
                        // them is a failure.
                        if (uploadEvent.progressing) {
                            AppLogger.info("upload file progress: " + uploadEvent.currentSize
                                    + " , " + uploadEvent.totalSize + "  , " + uploadEvent.localPath);
                            // Recomputed from scratch on every event from the per-file
                            // uploadedSize fields that onProgress writes. For example, 150 of the
                            // pending 300 bytes sent reports 250 of 400.
                            uploadedSize = 0;
                            for (FileUploadInfo fileUploadInfo : pendingFiles) {
                                uploadedSize += fileUploadInfo.uploadedSize;
                            }
                            if (listener != null) {
                                listener.onUploadProgress(uploadedSize + alreadyUploadedSize, totalSize);
                            }
                        } else if (uploadEvent.success) {
                            if (!uploadedFiles.contains(uploadEvent.localPath)) {
                                uploadedFiles.add(uploadEvent.localPath);
                            }

                            if (listener != null) {
                                AppLogger.info("upload file success: " + uploadEvent.localPath);
                                listener.onSingleUploadCompleted(uploadEvent.localPath, uploadEvent.uploadInfo);
                            }

                            // The batch is complete only when every pending file has a distinct
                            // success; onUploadCompleted fires only then.
                            if (uploadedFiles.size() == pendingFiles.size()) {
                                AppLogger.info("upload file all completed");
                                uploading = false;
                                if (listener != null) {
                                    listener.onUploadCompleted();
                                }
                            }
                        } else if (uploadEvent.cancelled) {
                            // A cancel or failure of one file ends the batch for the caller, but
                            // the other files' uploads are not stopped here, and their events
                            // still reach the listener.
                            uploading = false;
                            if (listener != null) {
                                listener.onUploadCancel();
                            }
                        } else {
                            uploading = false;
                            if (listener != null) {
                                listener.onUploadError(-1, uploadEvent.exception.getLocalizedMessage());
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Stream-level errors end up here, e.g. the IllegalArgumentException that
                    // OssFileUploadTask throws for an empty localPath.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        uploading = false;
                        if (listener != null) {
                            listener.onUploadError(-1, throwable.getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * Can be called even when no batch is running. Disposing stops per-file events from reaching
     * the listener, so onUploadCancel comes from here, once per run.
     */
    public void cancel() {
        if (disposable != null) {
            disposable.dispose();
        }

        // Matches the taskTag that OssFileUploadTask sets from the same directory on each file's
        // upload info.
        OSSUploadManager.getInstance().cancelByTaskTag(ossDirectory);
        uploading = false;
        if (listener != null && !cancelNotified) {
            listener.onUploadCancel();
            cancelNotified = true;
        }
    }

    /**
     * flatMap subscribes to every per-file source without waiting for the previous one, so the
     * uploads run side by side. Each source builds and starts its task only when subscribed, on
     * the io scheduler.
     */
    private Observable<UploadEvent> buildUploadObservable() {
        // 创建异步任务：上传OSS
        return Observable.fromIterable(pendingFiles)
                .flatMap(new Function<FileUploadInfo, ObservableSource<UploadEvent>>() {
                    @Override
                    public ObservableSource<UploadEvent> apply(final FileUploadInfo fileInfo) throws Exception {
                        return Observable.create(new ObservableOnSubscribe<UploadEvent>() {
                            @Override
                            public void subscribe(final ObservableEmitter<UploadEvent> emitter) throws Exception {
                                OssFileUploadTask uploadImageTask = new OssFileUploadTask(fileInfo.localPath);
                                uploadImageTask.setOssDirectory(ossDirectory)
                                        .setListener(new OnFileOSSUploadListener() {
                                            @Override
                                            public void onProgress(String localPath, OSSUploadInfo ossUploadInfo, long percent, long total) {
                                                // Writes the bytes sent into the shared
                                                // FileUploadInfo before emitting, so the sum in the
                                                // progress handler includes them.
                                                fileInfo.uploadedSize = percent;
                                                if (!emitter.isDisposed()) {
                                                    emitter.onNext(UploadEvent.ofProgress(localPath, ossUploadInfo, percent, total));
                                                }
                                            }

                                            @Override
                                            public void onSuccess(String localPath, OSSUploadInfo ossUploadInfo) {
                                                // Each terminal callback emits one event and
                                                // completes this file's source; once the source is
                                                // disposed, nothing more is emitted.
                                                if (!emitter.isDisposed()) {
                                                    emitter.onNext(UploadEvent.ofSuccess(localPath, ossUploadInfo));
                                                    emitter.onComplete();
                                                }
                                            }

                                            @Override
                                            public void onFailure(String localPath, OSSUploadInfo ossUploadInfo, OSSException ossException) {
                                                if (!emitter.isDisposed()) {
                                                    emitter.onNext(UploadEvent.ofFailure(localPath, ossUploadInfo, ossException));
                                                    emitter.onComplete();
                                                }
                                            }

                                            @Override
                                            public void onCancel(String localPath) {
                                                if (!emitter.isDisposed()) {
                                                    emitter.onNext(UploadEvent.ofCancel(localPath));
                                                    emitter.onComplete();
                                                }
                                            }
                                        });
                                AppLogger.info("uploadImageTask execute, localPath: %s", fileInfo.localPath);
                                uploadImageTask.start();
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * One callback turned into a value; the flags say which kind it is, and any field a factory
     * does not set keeps its default.
     */
    static class UploadEvent {
        boolean success;
        OSSUploadInfo uploadInfo;
        String localPath;
        OSSException exception;
        boolean cancelled;
        // 文件上传进度
        boolean progressing;
        long currentSize;
        long totalSize;

        public static UploadEvent ofSuccess(String localPath, OSSUploadInfo ossUploadInfo) {
            UploadEvent result = new UploadEvent();
            result.success = true;
            result.uploadInfo = ossUploadInfo;
            result.localPath = localPath;
            result.progressing = false;
            return result;
        }

        public static UploadEvent ofFailure(String localPath, OSSUploadInfo ossUploadInfo, OSSException exception) {
            UploadEvent result = new UploadEvent();
            result.success = false;
            result.uploadInfo = ossUploadInfo;
            result.localPath = localPath;
            result.exception = exception;
            result.progressing = false;
            return result;
        }

        /**
         * currentSize and totalSize are filled from the task's byte counts; the handler only logs
         * them and sums fileInfo.uploadedSize instead.
         */
        public static UploadEvent ofProgress(String localPath, OSSUploadInfo ossUploadInfo, long percent, long total) {
            UploadEvent result = new UploadEvent();
            result.success = false;
            result.uploadInfo = ossUploadInfo;
            result.localPath = localPath;
            result.progressing = true;
            result.currentSize = percent;
            result.totalSize = total;
            return result;
        }

        /**
         * Sets only cancelled, leaving success and progressing false.
         */
        public static UploadEvent ofCancel(String localPath) {
            UploadEvent result = new UploadEvent();
            result.localPath = localPath;
            result.cancelled = true;
            return result;
        }
    }
}
