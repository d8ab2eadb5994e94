/*
 * Captures microphone PCM through Android's AudioRecord using the sample rate, bit depth and
 * channel count from AudioProperties. The constructor maps bit depth and channels to AudioFormat
 * constants, failing on unsupported values, and sizes the read buffer. startRecording builds and
 * starts the AudioRecord, read passes its data through while counting bytes for
 * getDurationInMills, and release frees it.
 */
package com.draratro.recorder.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.annotation.NonNull;

import com.draratro.recorder.model.AudioProperties;
import com.draratro.recorder.exception.RecorderException;
import com.draratro.recorder.exception.RecorderGetBufferSizeException;
import com.draratro.recorder.exception.RecorderInitException;
import com.draratro.recorder.exception.RecorderReadException;
import com.draratro.recorder.exception.RecorderStartException;

class SystemAudioRecorder implements IAudioRecorder {

    private AudioProperties recordProperty;
    private AudioRecord audioRecord;
    private int bufferSize;
    private long bytesRead;
    private int encoding;
    private int channelConfig;

    public SystemAudioRecorder(AudioProperties recordProperty) {
        this.recordProperty = recordProperty;

        encoding = getEncoding();

        // Twice the platform minimum, then rounded: a minimum of 1280 gives 2560, and
        // (2560/1600+1)*1600 = 3200.
        bufferSize = 2 * AudioRecord.getMinBufferSize(this.recordProperty.sampleRate, getChannelConfig(),
                encoding);
        // round up to a multiple of 1600 bytes
        if (bufferSize % 1600 > 0) {
            bufferSize = (bufferSize / 1600 + 1) * 1600;
        }

        // A negative error code from getMinBufferSize stays negative after doubling and its
        // remainder is not positive, so it skips the rounding and is rejected here.
        if (bufferSize < 0) {
            throw new RecorderException("Get recorder buff size error, size: " + bufferSize);
        }

        channelConfig = getChannelConfig();
    }

    @Override
    public int getBufferSize() throws Throwable {
        // Only a size of exactly 0 can reach this throw, since the constructor rejects negatives.
        if (bufferSize <= 0) {
            throw new RecorderGetBufferSizeException(bufferSize);
        }
        return bufferSize;
    }

    @Override
    public void startRecording() throws Throwable {
        // A new AudioRecord is built on every start, and the byte count restarts with it.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordProperty.sampleRate, channelConfig, encoding,
                bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new RecorderInitException();
        }
        bytesRead = 0;
        audioRecord.startRecording();

        // Starting can fail without an exception, so the recording state is checked explicitly.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {

            String msg = "recordingState: " + audioRecord.getRecordingState();
            Log.d("SystemAudioRecorder", msg);

            throw new RecorderStartException();
        }
    }

    @Override
    public int read(@NonNull byte[] audioData, int bufferSize) throws Throwable {

        int result = audioRecord.read(audioData, 0, bufferSize);

        // Negative AudioRecord error codes become RecorderReadException, so callers only see
        // counts of 0 or more.
        if (result < 0) {
            throw new RecorderReadException(result);
        }

        bytesRead += result;
        return result;
    }

    @Override
    public void release() {
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    @Override
    public long getDurationInMills() {
        return (long) ((bytesRead * 8D * 1000) / recordProperty.bitsPerSample / recordProperty.sampleRate / recordProperty
                .channels);
    }

    @Override
    public AudioProperties getRecordProperty() {
        return recordProperty;
    }

    /**
     * Only 8 and 16 bits per sample are accepted; any other value fails the constructor.
     */
    private int getEncoding() {
        if (recordProperty.bitsPerSample == 16) {
            return AudioFormat.ENCODING_PCM_16BIT;
        } else if (recordProperty.bitsPerSample == 8) {
            return AudioFormat.ENCODING_PCM_8BIT;
        } else {
            throw new RecorderException("Unsupported channel: " + recordProperty.channels);
        }
    }

    private int getChannelConfig() {
        if (recordProperty.channels == 1) {
            return AudioFormat.CHANNEL_IN_MONO;
        } else if (recordProperty.channels == 2) {
            return AudioFormat.CHANNEL_IN_STEREO;
        } else {
            throw new RecorderException("unsupported channel: " + recordProperty.channels);
        }
    }
}
