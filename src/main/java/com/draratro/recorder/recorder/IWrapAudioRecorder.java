/*
 * Contract of the public recorder. Configuration and listener registration return the recorder for
 * chaining, while session control covers start, pause, resume, stop, cancel and cut-off handling,
 * plus processors registered by key.
 */
package com.draratro.recorder.recorder;

import com.draratro.recorder.model.AudioProperties;
import com.draratro.recorder.listener.OnAudioFrameCapturedListener;
import com.draratro.recorder.listener.OnProcessStopListener;
import com.draratro.recorder.listener.OnRecordStopListener;
import com.draratro.recorder.listener.OnVolumeChangeListener;
import com.draratro.recorder.processor.IAudioProcessor;

public interface IWrapAudioRecorder {

    /**
     * Values of Message.what that the record thread posts to the recorder's handler: recording
     * stopped, processing stopped, and a new volume value.
     */
    int MESSAGE_RECORD_STOP = 1;
    int MESSAGE_PROCESS_STOP = 2;
    int MESSAGE_VOLUME = 3;

    /**
     * Bundle keys of the record-stop message; duration is in milliseconds and file size is the
     * output file's length in bytes.
     */
    String KEY_FILE_SIZE = "fileSize";
    String KEY_DURATION = "duration";
    String KEY_FILEPATH = "filePath";
    String KEY_IS_PAUSE = "isPause";
    String KEY_IS_REACH_MAX_DURATION = "isReachMaxDuration";

    IWrapAudioRecorder setRecorderProperty(AudioProperties properties);

    IWrapAudioRecorder addOnProcessStateChangeListener(OnProcessStopListener listener);

    boolean removeOnProcessStateChangeListener(OnProcessStopListener listener);

    IWrapAudioRecorder addOnRecorderStateChangeListener(OnRecordStopListener listener);

    boolean removeOnRecorderStateChangeListener(OnRecordStopListener listener);

    IWrapAudioRecorder addOnVolumeChangeListener(OnVolumeChangeListener listener);

    boolean removeOnVolumeChangeListener(OnVolumeChangeListener listener);

    IWrapAudioRecorder addOnAudioFrameCapturedListener(OnAudioFrameCapturedListener listener);

    boolean removeOnAudioFrameCapturedListener(OnAudioFrameCapturedListener listener);

    /**
     * In the implementation, a non-empty path makes each new session read audio from that WAV file
     * instead of the microphone.
     */
    void setWavFilePath(String filePath);

    boolean start();

    /**
     * filePath is where the session's WAV output goes; start() passes null, so no output file is
     * written.
     */
    boolean start(String filePath);

    void stop();

    void cancel();

    boolean resume();

    boolean resume(String filePath);

    void pause();

    void onCutOff(String filePath);

    boolean isRecording();

    boolean isPausing();

    boolean isProcessing();

    boolean reset();

    boolean release();

    void addAudioProcessor(String key, IAudioProcessor processor);

    IAudioProcessor removeAudioProcessor(String key);

    AudioProperties getRecorderProperty();

}
