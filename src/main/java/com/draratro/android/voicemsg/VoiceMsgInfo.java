/*
 * Mutable record of one voice message, holding its state code, text, local file path, timing
 * values, url and files to upload. Every field is public and set by other code, and state starts
 * at INIT.
 */
package com.draratro.android.voicemsg;

import androidx.annotation.IntDef;

import com.draratro.android.publish.pojo.FileUploadInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class VoiceMsgInfo {

    /**
     * These codes are checked by lint only, because SOURCE retention drops the annotation after
     * compiling. No code has the value 6, so the numbering goes from UPLOAD_ERROR straight to
     * COMPLETE.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({State.INIT,
        State.START,
        State.PROCESSING,
        State.PROCESS_ERROR,
        State.UPLOADING,
        State.UPLOAD_ERROR,
        State.COMPLETE,
        State.CANCEL})
    public @interface State {
        // 初始状态
        int INIT = 0;
        // 开始处理(准备上传)
        int START = 1;
        // 处理中
        int PROCESSING = 2;
        // 处理错误
        int PROCESS_ERROR = 3;
        // 上传中
        int UPLOADING = 4;
        // 上传错误
        int UPLOAD_ERROR = 5;
        // 上传完成
        int COMPLETE = 7;
        // 取消
        int CANCEL = 8;
    }

    /**
     * 语音状态, 正在处理,处理失败,上传中,上传失败
     */
    @State
    public int state = State.INIT;

    public String text;
    /**
     * 文件路径
     */
    public String filePath;
    public long timestamp;
    /**
     * 录制开始时间
     */
    public long startTime;
    /**
     * 语音时长
     */
    public long duration;

    public String url;

    public List<FileUploadInfo> uploadFiles;

}
