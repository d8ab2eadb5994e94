package com.draratro.android.utils;

import java.io.File;

/**
 * 计算音频时长
 */
public class AudioDurationUtils {

    /**
     * @param audioFile        音频文件
     * @param sampleRate       the sample rate expressed in Hertz
     * @param channels         1 for mono, 2 for stereo
     * @param sampleSizeInBits the size of a sample in bits
     * @return 时长，单位毫秒；文件不存在时为0
     */
    public static int durationOfFile(File audioFile, int sampleRate, int channels, int sampleSizeInBits) {
        if (audioFile == null || !audioFile.exists()) {
            return 0;
        }
        // The full file length is used, header included.
        long length = audioFile.length();
        return durationOfBytes(length, sampleRate, channels, sampleSizeInBits);
    }

    /**
     * 时长 = 文件大小(byte) * 8 * 1000 / (采样率 * 声道数 * 位深度)，单位毫秒
     *
     * @param byteCount        字节数
     * @param sampleRate       采样频率（每秒钟采集的次数）
     * @param channels         声道数
     * @param sampleSizeInBits 位深度（每次记录的数据位数，如8位、16、24位）
     * @return 时长，单位毫秒
     */
    public static int durationOfBytes(long byteCount, int sampleRate, int channels, int sampleSizeInBits) {
        // Example: 176400 bytes at 44100 Hz, 2 channels, 16 bit give 1000 ms. For a non-empty
        // count, a zero rate, channel count or bit depth makes the quotient infinite, which casts
        // to Integer.MAX_VALUE.
        return (int) (byteCount * 1000.0 * 8.0 / (sampleRate * channels * sampleSizeInBits));
    }
}
