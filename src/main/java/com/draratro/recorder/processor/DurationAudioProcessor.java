/*
 * Requests an exit once the bytes counted by the base class amount to maxDuration milliseconds of
 * audio.
 */
package com.draratro.recorder.processor;

import com.draratro.recorder.model.AudioProperties;

/**
 * 录音时长处理器
 */
public class DurationAudioProcessor extends BaseAudioProcessor {
    
    private long maxDuration;

    private AudioProperties properties;

    public DurationAudioProcessor(AudioProperties properties, long maxDuration) {
        this.properties = properties;
        this.maxDuration = maxDuration;
    }

    @Override
    public boolean needExit() {
        // Bytes times 8 give bits, divided by bits per sample, rate and channels. For example,
        // 32000 bytes of 16-bit mono at 16000 Hz give 1000 ms.
        long duration = (long) (payloadSize * 8 * 1e3 / properties.bitsPerSample / properties.sampleRate / properties.channels);
        return duration >= maxDuration;
    }
}
