package com.draratro.recorder.listener;

/**
 * 音量变化监听器
 */
public interface OnVolumeChangeListener {
    /**
     * 音量大小回调
     * @param volume 当前录制音量
     */
    void onChange(double volume);
}
