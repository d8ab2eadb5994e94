/*
 * Uploads one voice message by moving its VoiceMsgInfo through numeric states. start sets 1,
 * conversion sets 2 (3 on failure), and the upload sets 4 when it begins, then 7, 5 or 8 on
 * completion, error or cancel. Each change goes to the optional listener and is posted on EventBus
 * as a VoiceMsgEvent around the same info object. The state held before start picks the route: 0
 * to 3 convert the audio first, while 4 and 5 upload the entries already in uploadFiles.
 */
package com.draratro.android.voicemsg;

import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.draratro.android.log.AppLogger;
import com.draratro.android.publish.listener.FileUploadListenerAdapter;
import com.draratro.android.publish.pojo.FileUploadInfo;
import com.draratro.android.publish.task.AudioConvertTask;
import com.draratro.android.publish.upload.FileUploader;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class VoiceMsgUploader {

    private VoiceMsgInfo info;
    private OnVoiceMsgUploadListener listener;
    private FileUploader uploader;

    /**
     * The uploader writes state, filePath, uploadFiles and url directly into the given info
     * object.
     */
    public VoiceMsgUploader(VoiceMsgInfo info) {
        this.info = info;
    }

    public void setListener(OnVoiceMsgUploadListener listener) {
        this.listener = listener;
    }

    public void start() {
        AppLogger.debug("start upload");
        // prevState is read before the state is overwritten with 1. For any value outside 0 to 5,
        // the info stays at 1 after onStart and the event, and nothing else happens.
        int prevState = info.state;
        info.state = 1;
        if (listener != null) {
            listener.onStart(info);
        }
        postEvent();

        // 0~3: 先转换音频再上传；4、5: 直接上传
        switch (prevState) {
            case 0:
            case 1:
            case 2:
            case 3:
                convertAudio();
                break;
            case 4:
            case 5:
                uploadFiles();
                break;
        }
    }

    /**
     * Rebuilds uploadFiles as a single entry for the current file, with size taken from duration;
     * onConvertSuccess later swaps in the converted path.
     */
    private void convertAudio() {
        FileUploadInfo uploadInfo = new FileUploadInfo();
        uploadInfo.localPath = info.filePath;
        uploadInfo.size = info.duration;
        info.uploadFiles = new ArrayList<>();
        info.uploadFiles.add(uploadInfo);

        info.state = 2;
        if (listener != null) {
            listener.onProcess(info);
        }
        postEvent();

        new AudioConvertTask(info.filePath)
                .execute()
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String filePath) throws Exception {
                        onConvertSuccess(filePath);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onConvertError(throwable);
                    }
                });
    }

    /**
     * Both filePath and the entry are updated, so the path check in onSingleUploadCompleted
     * matches the converted file.
     */
    private void onConvertSuccess(String filePath) throws Exception {
        AppLogger.debug("convertAudioFile completed, start upload files");
        info.filePath = filePath;
        info.uploadFiles.get(0).localPath = filePath;
        uploadFiles();
    }

    private void onConvertError(Throwable throwable) throws Exception {
        AppLogger.error("convertAudioFile error", throwable);
        info.state = 3;
        if (listener != null) {
            listener.onError(info);
        }
        postEvent();
    }

    /**
     * A new FileUploader is made on each call. The direct route for states 4 and 5 uploads
     * whatever uploadFiles an earlier convertAudio left in the info.
     */
    private void uploadFiles() {
        uploader = FileUploader.create();
        uploader.setListener(new FileUploadListenerAdapter() {

            @Override
            public void onUploadStart() {
                super.onUploadStart();
                info.state = 4;
                if (listener != null) {
                    listener.onUpload(info);
                }
                postEvent();
            }

            @Override
            public void onSingleUploadCompleted(String localPath, OSSUploadInfo result) {
                super.onSingleUploadCompleted(localPath, result);
                // Only the result for info.filePath sets url; results for other paths are ignored.
                if (info.filePath.equals(localPath)) {
                    info.url = result.cdnFilePath;
                }
            }

            @Override
            public void onUploadCompleted() {
                AppLogger.debug("uploadFiles completed, start publish");
                info.state = 7;
                if (listener != null) {
                    listener.onComplete(info);
                }
                postEvent();
            }

            @Override
            public void onUploadError(int code, String error) {
                AppLogger.error("uploadFiles error: " + error);
                info.state = 5;
                if (listener != null) {
                    listener.onError(info);
                }
                postEvent();
            }

            @Override
            public void onUploadCancel() {
                info.state = 8;
                if (listener != null) {
                    listener.onCancel(info);
                }
                postEvent();
            }

            @Override
            public void onUploadProgress(long uploaded, long total) {
            }
        });

        uploader.uploadFiles(getUploadPath(), info.uploadFiles);
    }

    /**
     * Each post wraps the same info instance, so subscribers read its state at the time they look,
     * not a snapshot.
     */
    private void postEvent() {
        EventBus.getDefault().post(new VoiceMsgEvent(info));
    }

    private String getUploadPath() {
        return "";
    }

}
