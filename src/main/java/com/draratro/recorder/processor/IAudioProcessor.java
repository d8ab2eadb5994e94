package com.draratro.recorder.processor;

/**
 * Lifecycle implied by the methods is start, repeated process, stop, then release. needExit lets a
 * processor ask for recording to end.
 */
public interface IAudioProcessor {
    /**
     * 处理器启动
     *
     * @param isResume 是否恢复录制
     */
    void start(boolean isResume) throws Exception;

    /**
     * 处理数据
     *
     * @param data   音频数据
     * @param length 音频数据长度
     */
    void process(byte[] data, int length) throws Exception;

    /**
     * 处理器停止
     */
    void stop() throws Exception;

    /**
     * 重置，恢复初始状态
     */
    void reset();

    /**
     * 设置已处理数据大小
     *
     * @param payloadSize 已处理数据大小
     */
    void setPayloadSize(long payloadSize);

    /**
     * 是否发出退出处理申请
     *
     * @return true-申请退出；false-不申请退出，默认返回false
     */
    boolean needExit();

    /**
     * 释放处理器资源
     */
    void release();
}
