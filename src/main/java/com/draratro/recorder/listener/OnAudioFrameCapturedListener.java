package com.draratro.recorder.listener;

/**
 * 音频帧监听器
 */
public interface OnAudioFrameCapturedListener {
    /**
     * 捕获到新的音频帧
     * @param audioFrame 音频帧数据
     * @param ptsMs 当前音频帧时间戳
     */
    void onCaptured(final byte[] audioFrame, long ptsMs);
}
