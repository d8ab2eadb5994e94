/*
 * Strategy that turns a PCM byte range [head, tail) into a volume.
 */
package com.draratro.recorder.volume;

/**
 * 处理音量计算，支持自定义方式
 */
public interface IVolumeCalculator {

    double onAudioChunk(byte[] data, int head, int tail);
}
