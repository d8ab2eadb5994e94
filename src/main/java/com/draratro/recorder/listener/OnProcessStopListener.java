/*
 * Callback fired when processing ends, receiving the error and every added processor keyed by
 * name.
 */
package com.draratro.recorder.listener;

import com.draratro.recorder.processor.IAudioProcessor;

import java.util.Map;

public interface OnProcessStopListener {

    /**
     * 录制处理服务结束，processors 为已添加的处理器，以名称为键
     */
    void onProcessStop(Throwable throwable, Map<String, IAudioProcessor> processors);
}
