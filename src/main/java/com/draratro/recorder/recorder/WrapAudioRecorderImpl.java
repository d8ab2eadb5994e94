/*
 * Public front of the recorder. It keeps the configuration, named audio processors and listener
 * lists, builds a RecordThread per session, and turns that thread's handler messages into listener
 * calls and EventBus posts. A session runs through start, optional pause and resume, then stop or
 * cancel. The pausing and processing flags track this, and processing blocks a new start until the
 * process-stop message arrives or reset is called. onCutOff and resume(String) rebuild the thread
 * on a new output path and continue it as a resumed session.
 */
package com.draratro.recorder.recorder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draratro.recorder.event.ProcessStopInfo;
import com.draratro.recorder.event.RecordStopInfo;
import com.draratro.recorder.event.VolumeInfo;
import com.draratro.recorder.model.AudioProperties;
import com.draratro.recorder.model.RecordInfo;
import com.draratro.recorder.listener.OnAudioFrameCapturedListener;
import com.draratro.recorder.listener.OnProcessStopListener;
import com.draratro.recorder.listener.OnRecordStopListener;
import com.draratro.recorder.listener.OnVolumeChangeListener;
import com.draratro.recorder.processor.IAudioProcessor;
import com.draratro.recorder.volume.AverageVolumeCalculator;
import com.draratro.recorder.volume.IVolumeCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class WrapAudioRecorderImpl implements IWrapAudioRecorder {

    /**
     * Putting an existing key replaces its processor. Each session takes a snapshot in HashMap
     * iteration order, so processing order is not the order in which processors were added.
     */
    private Map<String, IAudioProcessor> processors = new HashMap<>();
    private String outputFilePath;
    private String wavFilePath;
    private AudioProperties recordProperty;

    private RecordThread recordThread;

    /**
     * Starts at 0.0, so a first reading of exactly 0.0 is not reported.
     */
    private double lastVolume;
    private IVolumeCalculator volumeCalculator;

    /**
     * Copy-on-write lists can be iterated on the handler thread while callers add or remove
     * listeners. frameListeners is handed to RecordThread by reference, so changes reach a running
     * session.
     */
    private CopyOnWriteArrayList<OnProcessStopListener> processStopListeners;
    private CopyOnWriteArrayList<OnRecordStopListener> recordStopListeners;
    private CopyOnWriteArrayList<OnVolumeChangeListener> volumeChangeListeners;
    private CopyOnWriteArrayList<OnAudioFrameCapturedListener> frameListeners;

    //暂停
    private boolean pausing;
    //处理中
    private boolean processing;

    public WrapAudioRecorderImpl() {
        processStopListeners = new CopyOnWriteArrayList<>();
        recordStopListeners = new CopyOnWriteArrayList<>();
        volumeChangeListeners = new CopyOnWriteArrayList<>();
        frameListeners = new CopyOnWriteArrayList<>();
        volumeCalculator = new AverageVolumeCalculator();
    }

    @Override
    public IWrapAudioRecorder setRecorderProperty(AudioProperties recorderProperty) {

        if (recorderProperty == null) {
            throw new IllegalArgumentException("RecorderProperty can not be null");
        }

        this.recordProperty = recorderProperty;

        return this;
    }

    @Override
    public IWrapAudioRecorder addOnProcessStateChangeListener(OnProcessStopListener listener) {
        // Null listeners are ignored and a listener already present is not added twice; the other
        // add methods follow the same rule.
        if (listener == null) {
            return this;
        }

        if (!processStopListeners.contains(listener)) {
            processStopListeners.add(listener);
        }

        return this;
    }

    @Override
    public boolean removeOnProcessStateChangeListener(OnProcessStopListener listener) {
        return processStopListeners.remove(listener);
    }

    @Override
    public IWrapAudioRecorder addOnRecorderStateChangeListener(OnRecordStopListener listener) {
        if (listener == null) {
            return this;
        }

        if (!recordStopListeners.contains(listener)) {
            recordStopListeners.add(listener);
        }

        return this;
    }

    @Override
    public boolean removeOnRecorderStateChangeListener(OnRecordStopListener listener) {
        return recordStopListeners.remove(listener);
    }

    @Override
    public IWrapAudioRecorder addOnVolumeChangeListener(OnVolumeChangeListener listener) {
        if (listener == null) {
            return this;
        }

        if (!volumeChangeListeners.contains(listener)) {
            volumeChangeListeners.add(listener);
        }

        return this;
    }

    @Override
    public boolean removeOnVolumeChangeListener(OnVolumeChangeListener listener) {
        return volumeChangeListeners.remove(listener);
    }

    @Override
    public IWrapAudioRecorder addOnAudioFrameCapturedListener(OnAudioFrameCapturedListener listener) {
        if (listener == null) {
            return this;
        }

        if (!frameListeners.contains(listener)) {
            frameListeners.add(listener);
        }

        return this;
    }

    @Override
    public boolean removeOnAudioFrameCapturedListener(OnAudioFrameCapturedListener listener) {
        return frameListeners.remove(listener);
    }

    @Override
    public void setWavFilePath(String wavFilePath) {
        this.wavFilePath = wavFilePath;
    }

    @Override
    public boolean start() {
        return start(null);
    }

    @Override
    public boolean start(String filePath) {
        // A live record thread blocks a new start, whether it is recording, paused or prepared by
        // onCutOff, and so does unfinished processing of the previous session.
        if (recordThread != null) {
            //录制中
            return false;
        }

        if (processing) {
            //后台处理中
            return false;
        }

        this.outputFilePath = filePath;
        return startInternal(false);
    }

    /**
     * A resume reuses the existing RecordThread, whose run replaced its Thread on exit, so only
     * fresh starts build a new one.
     */
    private boolean startInternal(boolean isResume) {
        if (!isResume) {
            createRecordThread();
        }

        processing = true;
        pausing = false;
        recordThread.startThread(isResume);
        return true;
    }

    /**
     * Processors are copied into a list, so later additions or removals do not affect this
     * session.
     */
    private void createRecordThread() {
        List<IAudioProcessor> audioProcessors = new ArrayList<>();

        for (String key : processors.keySet()) {
            IAudioProcessor audioProcessor = processors.get(key);

            if (audioProcessor != null) {
                audioProcessors.add(audioProcessor);
            }
        }

        IAudioRecorder audioRecorder;
        // A non-empty wavFilePath makes the session replay that file instead of the microphone.
        if (!TextUtils.isEmpty(wavFilePath)) {
            audioRecorder = new FileAudioRecorder(wavFilePath, recordProperty);
        } else {
            audioRecorder = new SystemAudioRecorder(recordProperty);
        }

        Log.d("WrapAudioRecorderImpl", "outputFilePath: " + outputFilePath);
        // The handler is created on the calling thread and binds to its Looper; Handler() throws
        // if that thread has none.
        recordThread = new RecordThread(outputFilePath, audioRecorder, recordProperty, audioProcessors, this.volumeCalculator, new MessageHandler(this));
        recordThread.setFrameListeners(frameListeners);
    }

    @Override
    public void stop() {
        // The reference is dropped at once, but the session keeps running until its loop sees the
        // stop, and its messages still arrive through the handler.
        if (recordThread != null) {
            recordThread.stopRecording(false);
            recordThread = null;
        }
    }

    @Override
    public void cancel() {
        if (recordThread != null) {
            recordThread.cancel();
            recordThread = null;
        }
    }

    @Override
    public void pause() {
        // pausing is set even without a thread. The record thread stops capturing but is kept, so
        // resume can start it again on the same output file.
        pausing = true;
        if (recordThread != null) {
            //如果录音线程还在，先暂停录音线程
            recordThread.stopRecording(true);
        }
    }

    @Override
    public boolean resume() {
        // Fails after stop or cancel, since those drop the thread; works after pause or onCutOff.
        if (recordThread == null) {
            return false;
        }
        return startInternal(true);
    }

    @Override
    public boolean resume(String filePath) {
        // Any existing thread is cancelled, and a new one starts as a resume on filePath, so its
        // payload count begins at that file's size. Unlike start, this does not check processing.
        if (recordThread != null) {
            recordThread.cancel();
            recordThread = null;
        }

        this.outputFilePath = filePath;
        createRecordThread();

        processing = true;
        pausing = false;
        recordThread.startThread(true);
        return true;
    }

    /**
     * 断线操作
     */
    @Override
    public void onCutOff(String outputFilePath) {
        // Prepares but does not start a thread for the new path and marks the recorder paused; a
        // later resume() starts it as a resumed session.
        if (recordThread != null) {
            //如果录音线程还在，先停止录音线程
            recordThread.cancel();
            recordThread = null;
        }

        this.outputFilePath = outputFilePath;
        createRecordThread();
        pausing = true;
    }

    @Override
    public boolean isRecording() {
        return recordThread != null && recordThread.isRecording();
    }

    @Override
    public boolean isPausing() {
        return pausing;
    }

    @Override
    public boolean isProcessing() {
        return processing;
    }

    @Override
    public boolean reset() {
        // Clears both flags so start is allowed again without waiting for a process-stop message,
        // and resets every processor; a live record thread is left as it is.
        pausing = false;
        processing = false;

        for (String key : processors.keySet()) {
            IAudioProcessor audioProcessor = processors.get(key);
            if (audioProcessor != null) {
                audioProcessor.reset();
            }
        }

        return true;
    }

    @Override
    public boolean release() {
        // Cancels any running thread; clearing frameListeners also empties the list that thread
        // used.
        if (recordThread != null) {
            recordThread.cancel();
            recordThread = null;
        }

        // Each processor is released before the map is emptied.
        for (String key : processors.keySet()) {
            IAudioProcessor audioProcessor = processors.get(key);
            if (audioProcessor != null) {
                audioProcessor.release();
            }
        }

        processors.clear();
        processStopListeners.clear();
        recordStopListeners.clear();
        volumeChangeListeners.clear();
        frameListeners.clear();

        return true;
    }

    @Override
    public void addAudioProcessor(String key, IAudioProcessor audioProcessor) {
        processors.put(key, audioProcessor);
    }

    @Override
    public IAudioProcessor removeAudioProcessor(String key) {
        return processors.remove(key);
    }

    @Override
    public AudioProperties getRecorderProperty() {
        return recordProperty;
    }

    /**
     * Its owner is passed in explicitly. It runs on the Looper it was created on, so listener
     * callbacks and EventBus posts happen on that thread.
     */
    private static class MessageHandler extends Handler {

        private WrapAudioRecorderImpl owner;

        public MessageHandler(WrapAudioRecorderImpl owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case IWrapAudioRecorder.MESSAGE_RECORD_STOP: {
                    handleRecordStop(msg);
                }
                break;

                case IWrapAudioRecorder.MESSAGE_PROCESS_STOP: {
                    // Process stop ends the session: both flags are cleared before listeners are
                    // told, so a listener may start a new session.
                    owner.pausing = false;
                    owner.processing = false;
                    handleProcessStop(msg);
                }
                break;

                case IWrapAudioRecorder.MESSAGE_VOLUME: {

                    // obj is the boxed Double the capture thread sent.
                    double volume = (Double) msg.obj;

                    // Listeners and EventBus are notified only when the value changes from the
                    // last one reported.
                    if (owner.lastVolume != volume) {
                        if (!owner.volumeChangeListeners.isEmpty()) {
                            for (OnVolumeChangeListener listener : owner.volumeChangeListeners) {
                                listener.onChange(volume);
                            }
                        }

                        EventBus.getDefault().post(new VolumeInfo(volume));
                        owner.lastVolume = volume;
                    }
                }
                break;
            }
        }

        private void handleRecordStop(Message msg) {

            Bundle data = msg.getData();
            boolean isPause = data.getBoolean(IWrapAudioRecorder.KEY_IS_PAUSE, false);
            // pausing follows the message, and a pause keeps the thread reference so resume() can
            // restart it; any other stop drops it.
            owner.pausing = isPause;

            if (!isPause) {
                owner.recordThread = null;
            }

            long duration = data.getLong(IWrapAudioRecorder.KEY_DURATION);
            long fileSize = data.getLong(IWrapAudioRecorder.KEY_FILE_SIZE);
            String filePath = data.getString(IWrapAudioRecorder.KEY_FILEPATH);
            boolean reachMaxDuration = data.getBoolean(IWrapAudioRecorder.KEY_IS_REACH_MAX_DURATION, false);

            RecordInfo info = new RecordInfo();
            info.startTime = duration;
            info.filePath = filePath;
            info.endTime = fileSize;
            info.completed = reachMaxDuration;

            // Listeners and the EventBus event receive the same RecordInfo and throwable.
            if (!owner.recordStopListeners.isEmpty()) {
                for (OnRecordStopListener listener : owner.recordStopListeners) {
                    listener.onRecordStop((Throwable) msg.obj, isPause, info);
                }
            }

            EventBus.getDefault().post(new RecordStopInfo((Throwable) msg.obj, isPause, info));
        }

        private void handleProcessStop(Message msg) {
            if (!owner.processStopListeners.isEmpty()) {
                for (OnProcessStopListener listener : owner.processStopListeners) {
                    // Listeners get the owner's live processors map itself, not a copy.
                    listener.onProcessStop((Throwable) msg.obj, owner.processors);
                }
            }

            EventBus.getDefault().post(new ProcessStopInfo((Throwable) msg.obj, owner.processors));
        }
    }

}
