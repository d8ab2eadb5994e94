/*
 * Holds a publish job's id, business type, files and progress, with its stage kept in state as one
 * of the State constants. State is a source-only annotation that groups int constants, so stages
 * are compared by name; the numbers do not follow stage order (FINISH is 6, PUBLISH_ERROR is 7).
 * The constructor starts every job at INIT.
 */
package com.draratro.android.publish.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class BasePublishInfo {
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
        // 未开始状态
        int INIT = 0;
        // 处理语音文件状态
        int PROCESSING_FILES = 1;
        // 上传文件状态
        int UPLOADING_FILES = 2;
        // 替换文件地址状态
        int REPLACE_FILE_PATH = 3;
        // 上传文件错误
        int UPLOAD_FILE_ERROR = 4;
        // 发帖
        int PUBLISH = 5;
        // 发帖错误
        int PUBLISH_ERROR = 7;
        // 发帖成功
        int FINISH = 6;
        // 取消
        int CANCEL = 8;
        // 开始状态
        int START = 9;
        // 处理语音文件错误
        int PROCESS_FILES_ERROR = 10;
    }

    public long createTime;
    public int bizType;
    public Long id;
    public List<FileUploadInfo> fileUploadInfoList;
    public int state;
    public int currentProgress;

    public BasePublishInfo(Long id) {
        this.id = id;
        state = State.INIT;
    }

    /**
     * True only while uploading, replacing paths or posting; START and PROCESSING_FILES do not
     * count as publishing.
     */
    public boolean isPublishing() {
        return state == State.UPLOADING_FILES || state == State.REPLACE_FILE_PATH || state == State.PUBLISH;
    }

    public boolean isError() {
        return state == State.PROCESS_FILES_ERROR || state == State.UPLOAD_FILE_ERROR || state == State.PUBLISH_ERROR;
    }
}
