/*
 * Replays PCM audio from an existing WAV file in place of a microphone. startRecording opens the
 * file just past its header, each read fills the caller's buffer and adds the bytes to a running
 * count, and getDurationInMills turns that count into milliseconds using the configured sample
 * format.
 */
package com.draratro.recorder.recorder;

import androidx.annotation.NonNull;

import com.draratro.recorder.model.AudioProperties;

import java.io.FileInputStream;

public class FileAudioRecorder implements IAudioRecorder {

    private String filePath;
    private AudioProperties recordProperty;
    private FileInputStream inputStream;
    private long bytesRead;

    public FileAudioRecorder(String filePath, AudioProperties recordProperty) {
        this.filePath = filePath;
        this.recordProperty = recordProperty;
    }

    @Override
    public void startRecording() throws Throwable {
        inputStream = new FileInputStream(filePath);
        // skip the WAV header
        inputStream.skip(44L);
        bytesRead = 0;
    }

    @Override
    public int read(@NonNull byte[] audioData, int bufferSize) throws Throwable {
        // Returns -1 at end of file, and only positive counts are added to bytesRead.
        int result = inputStream.read(audioData, 0, bufferSize);
        if (result > 0) {
            bytesRead += result;
        }
        return result;
    }

    @Override
    public void release() {
        // A release before startRecording meets a null stream; the catch absorbs that as well as
        // close errors.
        try {
            inputStream.close();
        } catch (Exception e) {
        }
    }

    @Override
    public long getDurationInMills() {
        return (long) ((bytesRead * 8D * 1000) / recordProperty.bitsPerSample / recordProperty.sampleRate /
                recordProperty.channels);
    }

    @Override
    public AudioProperties getRecordProperty() {
        return recordProperty;
    }

    @Override
    public int getBufferSize() throws Throwable {
        // Fixed 1024-byte chunks, whatever the audio properties are.
        return 1024;
    }

}
