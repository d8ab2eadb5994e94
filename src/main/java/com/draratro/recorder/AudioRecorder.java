/*
 * Fluent facade that forwards each call one-to-one to a wrapped IWrapAudioRecorder, created here
 * as a WrapAudioRecorderImpl. Setup methods (properties, frame listeners, named processors) return
 * this so they can be chained. Lifecycle methods (start, pause, resume, cutOff, stop, cancel,
 * reset, release) return whatever the wrapped recorder returns. State, threading and the order of
 * calls are all handled by the wrapped recorder.
 */
package com.draratro.recorder;

import com.draratro.recorder.model.AudioProperties;
import com.draratro.recorder.listener.OnAudioFrameCapturedListener;
import com.draratro.recorder.processor.IAudioProcessor;
import com.draratro.recorder.recorder.IWrapAudioRecorder;
import com.draratro.recorder.recorder.WrapAudioRecorderImpl;

/**
 * 音频录制器
 */
public class AudioRecorder {
    /**
     * Assigned only in the constructor, and every public method delegates to it.
     */
    private IWrapAudioRecorder recorder;

    /**
     * The constructor is private, so this is the only way to get an instance, and each call wraps
     * its own new recorder.
     */
    public static AudioRecorder create() {
        return new AudioRecorder();
    }

    private AudioRecorder() {
        recorder = new WrapAudioRecorderImpl();
    }

    public AudioRecorder setProperties(AudioProperties properties) {
        recorder.setRecorderProperty(properties);
        return this;
    }

    /**
     * 添加音频帧监听器
     *
     * @param listener 音频帧监听器
     */
    public AudioRecorder addFrameListener(OnAudioFrameCapturedListener listener) {
        recorder.addOnAudioFrameCapturedListener(listener);
        return this;
    }

    /**
     * 移除音频帧监听器
     */
    public boolean removeFrameListener(OnAudioFrameCapturedListener listener) {
        return recorder.removeOnAudioFrameCapturedListener(listener);
    }

    public AudioRecorder addAudioProcessor(String name, IAudioProcessor processor) {
        recorder.addAudioProcessor(name, processor);
        return this;
    }

    /**
     * 开始录制
     *
     * @param outputPath 录制输出路径
     */
    public boolean start(String outputPath) {
        return recorder.start(outputPath);
    }

    /**
     * 停止录制
     */
    public void stop() {
        recorder.stop();
    }

    /**
     * 暂停录制
     */
    public void pause() {
        recorder.pause();
    }

    /**
     * 恢复录制
     */
    public boolean resume() {
        return recorder.resume();
    }

    /**
     * 恢复录制
     */
    public boolean resumeFrom(String tempFilePath) {
        // Calls the wrapped recorder's resume overload that takes a temporary file path; resume()
        // above calls the overload with no arguments.
        return recorder.resume(tempFilePath);
    }

    /**
     * 截断录制
     */
    public void cutOff(String tempOutputPath) {
        // Passes the temporary path to the wrapped recorder's onCutOff, which decides what is
        // written there.
        recorder.onCutOff(tempOutputPath);
    }

    /**
     * 重置录制
     */
    public boolean reset() {
        // The boolean result comes directly from the wrapped recorder's reset.
        return recorder.reset();
    }

    /**
     * 取消录制
     */
    public void cancel() {
        recorder.cancel();
    }

    /**
     * @return 是否已暂停录制
     */
    public boolean isPausing() {
        return recorder.isPausing();
    }

    /**
     * @return 是否已正在录制
     */
    public boolean isRecording() {
        return recorder.isRecording();
    }

    /**
     * 释放录制占用的资源
     */
    public boolean release() {
        return recorder.release();
    }
}
