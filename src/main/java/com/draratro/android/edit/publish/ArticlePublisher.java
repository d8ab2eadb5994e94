/*
 * Drives one draft through the publish pipeline as a resumable state machine: publish() reads
 * publishInfo.bizType and publishInfo.state to choose the step to start from, and each step hands
 * off to the next when it completes: audio conversion, file upload, swapping local paths for
 * uploaded URLs, then submitting the draft. publishInfo is the shared record; each step writes its
 * state and currentProgress there and passes that same object to the listener. Because publish()
 * dispatches on the stored state, calling it again on the same publishInfo restarts from the
 * unfinished or failed step.
 */
package com.draratro.android.edit.publish;

import android.util.Log;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.edit.constant.ArticlePublishConstant;
import com.draratro.android.edit.listener.OnArticlePublishListener;
import com.draratro.android.edit.pojo.ArticleDraftInfo;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.draratro.android.publish.listener.FileUploadListenerAdapter;
import com.draratro.android.publish.pojo.FileUploadInfo;
import com.draratro.android.publish.task.ArticlePublishTask;
import com.draratro.android.publish.task.AudioConvertTask;
import com.draratro.android.publish.upload.FileUploader;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 帖子发布者
 */
public class ArticlePublisher {
    // 上传进度回调的最小间隔（毫秒）
    private static final long MIN_PRESS_SPACE = 30L;
    /**
     * Raw-typed callback target that may stay null, so each notification is guarded by a null
     * check.
     */
    private OnArticlePublishListener listener;
    /**
     * Holds the last submit task created by submitArticle.
     */
    private ArticlePublishTask publishTask;
    private ArticlePublishInfo publishInfo;
    private BaseArticleDraftInfo draftInfo;
    private String uploadDir;
    /**
     * Created anew on each uploadFiles run; stays null until the first one.
     */
    private FileUploader uploadManager;

    public ArticlePublisher(String uploadDir, ArticlePublishInfo publishInfo, BaseArticleDraftInfo draftInfo) {
        this.publishInfo = publishInfo;
        this.draftInfo = draftInfo;
        this.uploadDir = uploadDir;
    }

    /**
     * 设置发布回调
     */
    public void setListener(OnArticlePublishListener listener) {
        this.listener = listener;
    }

    /**
     * 当前的文件上传器, uploadFiles 之前为 null
     */
    public FileUploader getUploadManager() {
        return uploadManager;
    }

    /**
     * 开始发布，【发布流程】
     */
    public void publish() {
        AppLogger.info("start publish: " + draftInfo.draftId);

        // onStart fires before the state dispatch, so it is sent even when the state or bizType
        // matches no branch and nothing else happens.
        notifyStart();

        // Progress is reset on every call, so a resumed audio upload starts its progress band at 0
        // rather than at the 10 reached after conversion.
        publishInfo.currentProgress = 0;

        // 根据bizType，选择发布逻辑
        if (publishInfo.bizType == 7) { // 图文发布流程
            // Image-text drafts upload on states 0, 2, 4 and 9; state 3 resumes at path
            // replacement, which needs URLs already stored in fileUploadInfoList; state 5
            // resubmits.
            switch (publishInfo.state) {
                case 0:
                case 2:
                case 4:
                case 9:
                    uploadFiles();
                    break;
                case 3:
                    replaceFilePaths();
                    break;
                case 5:
                    submitArticle();
                    break;
                default:
            }
        } else if (publishInfo.bizType == 13) { // 语音发布流程
            // Audio drafts redo conversion on states 0, 1, 9 and 10, redo the upload on 2 and 4
            // using the existing one-entry fileUploadInfoList, and resubmit on 5 and 7.
            switch (publishInfo.state) {
                case 0:
                case 1:
                case 9:
                case 10:
                    convertAudio();
                    break;
                case 2:
                case 4:
                    uploadFiles();
                    break;
                case 5:
                case 7:
                    submitArticle();
                    break;
                default:
            }
        }
    }

    private void convertAudio() {
        // The cast requires bizType 13 drafts to be AudioArticleDraftInfo; any other draft type
        // throws ClassCastException.
        final AudioArticleDraftInfo draftInfo = (AudioArticleDraftInfo) this.draftInfo;
        // Builds a one-entry upload list from the unconverted audio; later steps read index 0, so
        // this must be the only entry.
        publishInfo.fileUploadInfoList = new ArrayList<>();

        FileUploadInfo info = new FileUploadInfo();
        info.localPath = draftInfo.data.audioPath;
        info.size = draftInfo.data.audioSize;
        publishInfo.fileUploadInfoList.add(info);

        publishInfo.state = 1;
        if (listener != null) {
            listener.onStateChange(publishInfo);
        }
        // Conversion runs asynchronously; success continues to upload through onAudioConverted,
        // and failure ends the run in onAudioConvertError.
        new AudioConvertTask(draftInfo.data.audioPath).execute().subscribe(
                path -> onAudioConverted(draftInfo, path), this::onAudioConvertError);
    }


    private void onAudioConverted(AudioArticleDraftInfo draftInfo, String path) throws Exception {
        // Conversion counts as the first 10 percent; uploadFiles then uses this value as its
        // progress offset.
        publishInfo.currentProgress = 10;
        if (listener != null) {
            listener.onProgress(publishInfo);
        }
        AppLogger.info("convertAudioFile completed, start upload files : " + this.draftInfo.draftId);

        // The converted file replaces the original path in both the draft and the upload entry, so
        // the upload and any later resume use the converted file.
        draftInfo.data.audioPath = path;
        publishInfo.fileUploadInfoList.get(0).localPath = path;

        uploadFiles();
    }

    private void onAudioConvertError(Throwable throwable) throws Exception {
        AppLogger.error("convertAudioFile error : " + this.draftInfo.draftId, throwable);

        // State 10 is one of the audio states that publish() routes back to convertAudio.
        publishInfo.state = 10;
        if (listener != null) {
            listener.onStateChange(publishInfo);
            listener.onFailure(publishInfo, ArticlePublishConstant.ErrorCode.PROCESS_FILES_ERROR,
                    Log.getStackTraceString(throwable));
        }
    }

    /**
     * 发布事件通知
     */
    private void notifyStart() {
        if (listener != null) {
            listener.onStart(publishInfo);
        }
    }

    /**
     * 上传文件
     */
    private void uploadFiles() {
        // Only image-text drafts rebuild the upload list here; audio drafts upload whatever
        // fileUploadInfoList already holds.
        if (publishInfo.bizType == 7) {
            ArticleDraftInfo draftInfo = (ArticleDraftInfo) this.draftInfo;
            boolean hasUpload = !CollectionUtil.isEmpty(draftInfo.imageLocalPathList); // 是否有图片需要上传

            if (hasUpload) {
                // 移除正文中已不再引用的图片
                if(this.draftInfo.data != null) {
                    List<String> normalPathList = new ArrayList<>();
                    // A path is dropped when the content no longer contains it, e.g. images
                    // [a.jpg, b.jpg] with only a.jpg in the content leaves [a.jpg].
                    for (String path : draftInfo.imageLocalPathList) {
                        if (!draftInfo.data.content.contains(path)) {
                            normalPathList.add(path);
                        }
                    }
                    // removeAll drops every occurrence of each unreferenced path, duplicates
                    // included.
                    draftInfo.imageLocalPathList.removeAll(normalPathList);
                }

                hasUpload = !draftInfo.imageLocalPathList.isEmpty();
            }

            // With nothing left to upload, path replacement is skipped and the draft is submitted
            // directly.
            if (!hasUpload) {
                submitArticle();
                return;
            }

            publishInfo.fileUploadInfoList = new ArrayList<>();
            // The LinkedHashSet removes duplicate paths but keeps their order, so each local path
            // gets exactly one upload entry.
            for (String path : new LinkedHashSet<>(draftInfo.imageLocalPathList)) {
                FileUploadInfo info = new FileUploadInfo();
                info.localPath = path;
                info.size = FileUtils.getSize(path);
                publishInfo.fileUploadInfoList.add(info);
            }
        }

        uploadManager = FileUploader.create();
        // offset and range map upload progress into the overall bar: image-text covers 0 to 90,
        // while audio after conversion covers 10 to 90.
        int offset = publishInfo.currentProgress;
        int range = (publishInfo.bizType == 7) ? 90 : 80;
        uploadManager.setListener(new FileUploadListenerAdapter() {
            // Per-run throttle clock; 0 means no progress event has been reported yet.
            long lastProgressTime = 0;

            @Override
            public void onUploadStart() {
                super.onUploadStart();
                publishInfo.state = 2;

                if (listener != null) {
                    listener.onStateChange(publishInfo);
                }
            }

            @Override
            public void onUploadCancel() {
                publishInfo.state = 8;
                if (listener != null) {
                    listener.onStateChange(publishInfo);
                    listener.onCancel(publishInfo);
                }
            }

            @Override
            public void onUploadError(int code, String msg) {
                AppLogger.error("uploadFiles error : " + draftInfo.draftId + " ,msg: " + msg);
                // State 4 lets a later publish() retry the upload; the listener hears the state
                // change before the failure.
                publishInfo.state = 4;
                if (listener != null) {
                    listener.onStateChange(publishInfo);
                    listener.onFailure(publishInfo, code, msg);
                }
            }

            @Override
            public void onUploadProgress(long current, long total) {
                if (listener != null) {
                    // The first event only records the time and is still reported; later events
                    // within MIN_PRESS_SPACE ms are dropped unless current equals total, so the
                    // final event of the upload is never dropped.
                    if (lastProgressTime == 0) {
                        lastProgressTime = System.currentTimeMillis();
                    } else {
                        long now = System.currentTimeMillis();
                        long span = now - lastProgressTime;
                        if (span < MIN_PRESS_SPACE && current != total) {
                            return;
                        } else {
                            lastProgressTime = now;
                        }
                    }
                    // Example: image-text with offset 0 and range 90, at current 50 of total 200,
                    // gives 0 + 0.25 * 90 = 22.5, truncated to 22; audio with offset 10 and range
                    // 80 at the same point gives 30.
                    publishInfo.currentProgress = offset + (int) (((float) current / total) * range);

                    if (listener != null) {
                        listener.onProgress(publishInfo);
                    }
                }

            }

            @Override
            public void onSingleUploadCompleted(String localPath, OSSUploadInfo ossUploadInfo) {
                super.onSingleUploadCompleted(localPath, ossUploadInfo);
                // Records the CDN URL on the entry whose localPath matches; replaceFilePaths later
                // reads these URLs.
                for (FileUploadInfo info : publishInfo.fileUploadInfoList) {
                    if (info.localPath.equals(localPath)) {
                        info.url = ossUploadInfo.cdnFilePath;

                        if (listener != null) {
                            listener.onStateChange(publishInfo);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onUploadCompleted() {
                AppLogger.info("uploadFiles completed, start replace file path : " + draftInfo.draftId);

                // Fixed at 90 whatever the range, leaving the last 10 percent for submission.
                publishInfo.currentProgress = 90;
                if (listener != null) {
                    listener.onProgress(publishInfo);
                }
                replaceFilePaths();
            }
        });
        uploadManager.uploadFiles(getUploadDir(), publishInfo.fileUploadInfoList);
    }

    private void replaceFilePaths() {
        // State 3 lets publish() resume here without uploading again, relying on URLs already in
        // fileUploadInfoList.
        publishInfo.state = 3;
        if (listener != null) {
            listener.onStateChange(publishInfo);
        }

        if (publishInfo.bizType == 7) {
            ArticleDraftInfo draftInfo = (ArticleDraftInfo) this.draftInfo;

            for (FileUploadInfo info : publishInfo.fileUploadInfoList) {
                // String.replace swaps every occurrence of the local path in the content, so an
                // image referenced twice gets its URL in both places.
                draftInfo.data.content = draftInfo.data.content.replace(info.localPath, info.url);
            }
        } else if (publishInfo.bizType == 13) {
            AudioArticleDraftInfo draftInfo = (AudioArticleDraftInfo) this.draftInfo;
            // Audio takes the URL of the single entry, filled in by onSingleUploadCompleted.
            draftInfo.data.audioUrl = publishInfo.fileUploadInfoList.get(0).url;
        }
        AppLogger.info("replace file path completed, start publish: " + draftInfo.draftId);
        submitArticle();
    }

    private void submitArticle() {
        publishInfo.state = 5;
        if (listener != null) {
            listener.onStateChange(publishInfo);
        }

        // When earlier steps ran, the draft now carries uploaded URLs in place of local paths; the
        // task is kept in publishTask.
        publishTask = new ArticlePublishTask(draftInfo);
        publishTask.execute().subscribe(this::onPublishSuccess, this::onPublishError);
    }

    private void onPublishSuccess(Response<BaseArticleInfo> baseArticleInfo) throws Exception {
        AppLogger.info("publish completed: " + draftInfo.draftId);

        // Progress reaches 100 before the state moves to 6, so listeners see the full bar first;
        // onSuccess then comes before onStateChange.
        publishInfo.currentProgress = 100;
        if (listener != null) {
            listener.onProgress(publishInfo);
        }

        publishInfo.state = 6;
        if (listener != null) {
            listener.onSuccess(publishInfo, baseArticleInfo.data);
            listener.onStateChange(publishInfo);
        }
    }

    private void onPublishError(Throwable throwable) throws Exception {
        AppLogger.error("publish error: " + draftInfo.draftId, throwable);

        // For audio drafts publish() routes state 7 back to submission, while for image-text
        // drafts it matches no branch; onFailure is sent before onStateChange here, the reverse of
        // upload errors.
        publishInfo.state = 7;
        if (listener != null) {
            listener.onFailure(publishInfo, ArticlePublishConstant.ErrorCode.PUBLISH_ERROR,
                    Log.getStackTraceString(throwable));
            listener.onStateChange(publishInfo);
        }
    }

    /**
     * 获取上传的文件目录
     */
    private String getUploadDir() {
        // String concatenation always yields a non-null String; a null uploadDir becomes the text
        // "null".
        return "" + uploadDir;
    }

}
