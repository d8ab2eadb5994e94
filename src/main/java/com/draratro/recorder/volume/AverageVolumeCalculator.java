/*
 * Turns 16-bit little-endian PCM bytes in [head, tail) into a decibel-like loudness from their
 * scaled mean magnitude.
 */
package com.draratro.recorder.volume;

/**
 * 均值音量计算方式
 */
public class AverageVolumeCalculator implements IVolumeCalculator {

    @Override
    public double onAudioChunk(byte[] data, int head, int tail) {
        double sum = 0;

        for (int i = head; i < tail; i += 2) {
            int value = ((int) data[i] & 0xff) + (((int) data[i + 1] & 0xff) << 8);
            // Negative samples fold to magnitudes, e.g. 0xfffe becomes 1.
            if (value >= 0x8000) {
                value = 0xffff - value;
            }
            sum += Math.abs(value);
        }
        // +1 避免 log10(0) 得到负无穷
        return Math.log10((sum / (tail - head) / 2 + 1)) * 10;
    }
}
