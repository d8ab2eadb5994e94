/*
 * Source of raw PCM for the recording thread: query the buffer size, start, read repeatedly, then
 * release; duration comes from bytes read.
 */
package com.draratro.recorder.recorder;

import androidx.annotation.NonNull;

import com.draratro.recorder.model.AudioProperties;

interface IAudioRecorder {

    int getBufferSize() throws Throwable;

    void startRecording() throws Throwable;

    int read(@NonNull byte[] audioData, int bufferSize) throws Throwable;

    void release();

    long getDurationInMills();

    AudioProperties getRecordProperty();

}
