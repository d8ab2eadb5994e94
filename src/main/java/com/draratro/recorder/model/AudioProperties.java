/*
 * PCM format settings read by the WAV writer and the duration processor.
 */
package com.draratro.recorder.model;

/**
 * 音频录制参数
 */
public class AudioProperties {
    public int sampleRate;
    public int channels;
    public int bitsPerSample;
}
