/*
 * Mutable holder that keeps the valid byte count apart from the array, so consumers should read
 * only the first length bytes of data.
 */
package com.draratro.recorder.model;

/**
 * 音频数据传输对象
 */
public class AudioBuffer {

    /**
     * 音频数据
     */
    private byte[] data;

    /**
     * 音频数据长度
     */
    private int length;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
