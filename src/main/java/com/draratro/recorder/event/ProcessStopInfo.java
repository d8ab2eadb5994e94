/*
 * Event payload carrying the same values as OnProcessStopListener's callback: the stopping error
 * and the processors keyed by name.
 */
package com.draratro.recorder.event;

import com.draratro.recorder.processor.IAudioProcessor;

import java.util.Map;

public class ProcessStopInfo {

    public Throwable error;
    public Map<String, IAudioProcessor> processors;

    public ProcessStopInfo(Throwable error, Map<String, IAudioProcessor> processors) {
        this.error = error;
        this.processors = processors;
    }
}
