/*
 * Audio processor that passes each PCM buffer to a webrtc NS noise suppressor. The suppressor is
 * created in start with the chosen level (3 by default) and fixed values of 16000, 16 and 1 for
 * sample rate, bit width and channels. start must run before process, since process uses the
 * suppressor without checking it.
 */
package com.draratro.android.noise;

import android.util.Log;

import com.weltezo.android.thirdpart.webrtc.NS;
import com.draratro.recorder.processor.BaseAudioProcessor;

public class NoiseSuppressProcessor extends BaseAudioProcessor {
    private int level;
    private NS suppressor;

    public NoiseSuppressProcessor() {
        this(3);
    }

    public NoiseSuppressProcessor(int intensity) {
        this.level = intensity;
    }

    @Override
    public void start(boolean reset) throws Exception {
        super.start(reset);
        Log.d("NsProcessor", "start");
        initSuppressor(16000, 16, 1);
    }

    @Override
    public void process(byte[] pcm, int offset) throws Exception {
        // The whole array is passed to processFrame.
        suppressor.processFrame(pcm);
    }

    private void initSuppressor(int sampleRate, int bitWidth, int channels) {
        // A suppressor that already exists is kept, so later start calls reuse it whatever the
        // reset flag is.
        if (suppressor == null) {
            suppressor = new NS(level, sampleRate, channels);
        }
    }

    @Override
    public void release() {
        Log.d("NsProcessor", "release");
        if (suppressor != null) {
            suppressor.release();
        }
    }
}
