/*
 * Default IAudioProcessor that only counts processed bytes in payloadSize; subclasses call
 * super.process to keep counting. A fresh start or reset zeroes the count, while a resumed start
 * keeps it.
 */
package com.draratro.recorder.processor;

/**
 * 音频处理器基类
 */
public abstract class BaseAudioProcessor implements IAudioProcessor {
    /**
     * 已处理的音频数据长度
     */
    protected long payloadSize = 0;

    @Override
    public void start(boolean isResume) throws Exception {
        if (!isResume) {
            payloadSize = 0;
        }
    }

    @Override
    public void process(byte[] data, int length) throws Exception {
        payloadSize += length;
    }

    @Override
    public void stop() throws Exception {
    }

    @Override
    public void reset() {
        payloadSize = 0;
    }

    @Override
    public void setPayloadSize(long payloadSize) {
        this.payloadSize = payloadSize;
        // Negative sizes are clamped, so -10 becomes 0.
        if (this.payloadSize < 0) {
            this.payloadSize = 0;
        }
    }

    @Override
    public boolean needExit() {
        return false;
    }

    @Override
    public void release() {
    }
}
