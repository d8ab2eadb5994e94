/*
 * Records, auditions and hands off a single voice message for a view. View events and public calls
 * drive an AudioRecorder that writes a 16 kHz, mono, 16-bit WAV file. Recorder results come back
 * through EventBus subscriptions on the main thread. When recording stops, the outcome goes into
 * one shared VoiceMsgInfo, and FFmpeg then makes a gain-adjusted copy on an io thread, which
 * becomes the audition source. Flags and file fields hold the state and clearFileAndRes resets
 * them, while the view learns of each change through fireEvent string events.
 */
package com.draratro.android.voicemsg;

import android.app.Application;
import android.media.AudioManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.weltezo.android.thirdpart.ffmpeg.FFMpeg;
import com.weltezo.android.util.AudioFocusUtils;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.edit.exception.StorageSpaceException;
import com.draratro.android.log.AppLogger;
import com.draratro.android.noise.NoiseSuppressProcessor;
import com.draratro.android.noise.StorageSpaceProcessor;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.PlayModel;
import com.draratro.android.utils.AudioDurationUtils;
import com.draratro.recorder.AudioRecorder;
import com.draratro.recorder.event.ProcessStopInfo;
import com.draratro.recorder.event.RecordStopInfo;
import com.draratro.recorder.event.VolumeInfo;
import com.draratro.recorder.model.AudioProperties;
import com.draratro.recorder.model.RecordInfo;
import com.draratro.recorder.processor.DurationAudioProcessor;
import com.draratro.recorder.processor.IAudioProcessor;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoiceMsgInputViewModel extends BaseViewModel {

    /**
     * 触发语音消息删除的view事件
     */
    public static final String VM_DELETE_CLICK = "vm_delete_click";

    /**
     * 语音消息删除事件，删除成功后，会触发这个事件
     */
    public static final String VM_EVENT_DELETE_SUCCESS = "vme_delete_success";

    /**
     * 语音消息试听时，会触发这个事件
     */
    public static final String VM_EVENT_AUDITION_START = "vme_audition_start";

    public static final String VM_EVENT_AUDITION_STOP = "vme_audition_stop";

    public static final String VM_EVENT_PLAY_ON_KICKED = "vme_play_on_kicked";

    /**
     * 触发语音消息发送的view事件
     */
    public static final String VM_SEND_CLICK = "vm_send_click";

    /**
     * 触发语音消息发送事件,在发送前，会触发这个事件，在这个事件里，可以对自己发布语音内容进行处理，
     * 比如提示信息，或者显示进度条
     */
    public static final String VM_EVENT_SEND_START = "vme_send_start";

    public static final String VM_EVENT_REQUEST_PERMISSIONS = "vme_request_permissions";

    /**
     * 开始录制时，会触发这个事件，这时可以更改view的状态
     */
    public static final String VM_EVENT_RECORD_START = "vme_record_start";

    /**
     * 录制结束时，会触发这个事件, 相同的，通过这个事件也可以更新view的状态。
     */
    public static final String VM_EVENT_RECORD_STOP = "vme_record_stop";

    public static final String VM_EVENT_VOLUME_CHANGE = "vme_volume_change";

    /**
     * 最大时长已达事件,一般来说需要更新view的状态，或者在适当的时候调用
     * {@link #stopRecording() }
     */
    public static final String VM_EVENT_RECORD_REACH_MAX_DURATION = "vme_record_reach_max_duration";

    /**
     * Keys under which processors are added to the recorder; onProcessStop matches
     * PROCESSOR_STORAGE against the keys of the reported processor map.
     */
    private static final String PROCESSOR_TIME = "time_processor";
    private static final String PROCESSOR_STORAGE = "storage_processor";
    private static final String PROCESSOR_NS = "ns_processor";


    /**
     * 是否已录制
     */
    private boolean hasRecorded;

    /**
     * 是否正在播放
     */
    private boolean isPlaying;

    /**
     * 是否已达到最大时长
     */
    private boolean isReachMaxDuration;

    /**
     * 录制音频的基本设置（采样率，通道数，采用位数等）
     */
    private AudioProperties mRecordConfig;

    /**
     * 产生的音频文件
     */
    private File mOutputFile;

    /**
     * 录制音频处理后的音频文件
     */
    private File mProcessFile;

    /**
     * Built once in the constructor and reused for every message; clearFileAndRes resets it
     * between messages and onCleared releases it.
     */
    private AudioRecorder mAudioRecorder;

    /**
     * 存储大小监听器
     */
    private StorageSpaceProcessor mStorageProcessor;

    /**
     * 录制完成的语音消息信息
     */
    private VoiceMsgInfo mVoiceMsgInfo;

    /**
     * onPlayableEvent turns repeated playing reports into edge events: AUDITION_START or
     * AUDITION_STOP fires only when playing() differs from isPlaying, so progress reports during
     * one playback do not fire again. onKicked fires its own event and leaves isPlaying as it is.
     */
    private PlayModel mPlayModel = new PlayModel<>("scene_record_voice_msg", "", null, new PlayModel.CallbackAdapter() {
        @Override
        public void onPlayableEvent(IPlayable playable) {
            AppLogger.debug("playable start: " + playable.playing() + "  " + playable.duration() + "  " + playable.progress());
            if (playable.playing()) {
                if (!isPlaying) {
                    isPlaying = true;
                    fireEvent(VM_EVENT_AUDITION_START);
                }
            } else {
                if (isPlaying) {
                    isPlaying = false;
                    fireEvent(VM_EVENT_AUDITION_STOP);
                }
            }
        }

        @Override
        public void onPlay(IPlayable playable) {
            super.onPlay(playable);
            AppLogger.debug("playable onPlay");
        }

        @Override
        public void onKicked(@Nullable IPlayable playable) {
            fireEvent(VM_EVENT_PLAY_ON_KICKED);
        }
    });

    /**
     * Null until the first startRecording. It then points at the raw output file, and at the
     * processed file once generateProcessAudioFile succeeds; clearFileAndRes sets it back to null.
     */
    private VoiceMsgPlayable mVoiceMsgPlayable;

    /**
     * 最大音量，对音量进行压缩时会用到
     */
    private double mMaxVolume;

    /**
     * 音量压缩的目标值，单位是db
     */
    public static final double TARGET_VOLUME = 40;

    public VoiceMsgInputViewModel(@NonNull Application application) {
        super(application);

        doBinding();

        /**
         * 设置录制的基本属性
         */
        mRecordConfig = new AudioProperties();

        // At 16000 samples per second, 1 channel and 2 bytes per sample, raw audio grows by 32,000
        // bytes a second, so the 60,000 ms duration cap comes to 1,920,000 bytes of samples, below
        // the 2.88E06 storage limit.
        mRecordConfig.channels = 1;
        mRecordConfig.sampleRate = 16000;
        mRecordConfig.bitsPerSample = 16;

        /**
         * max size is file 2.88MB
         */
        mStorageProcessor = new StorageSpaceProcessor(2.88E06);

        /**
         * 初始化录制器，添加两个监听器，一个是60s时长控制，一个是录制时存储空间大小监听
         */
        mAudioRecorder = AudioRecorder.create().setProperties(mRecordConfig)
                .addAudioProcessor(PROCESSOR_TIME, new DurationAudioProcessor(mRecordConfig, 60 * 1000))
                .addAudioProcessor(PROCESSOR_STORAGE, mStorageProcessor);

        /**
         * 噪音处理器
         */
        mAudioRecorder.addAudioProcessor(PROCESSOR_NS, new NoiseSuppressProcessor());

        /**
         * 初始化一个空的录制语音消息信息对象
         */
        mVoiceMsgInfo = new VoiceMsgInfo();

        // Paired with unregister in onCleared; until then this instance receives the VolumeInfo,
        // RecordStopInfo and ProcessStopInfo posts handled below.
        EventBus.getDefault().register(this);
    }

    /**
     * Maps the two view events to actions: delete resets everything through clearFileAndRes, and
     * send hands the info to handlers through onSendClick.
     */
    private void doBinding() {
        bindViewEventHandler(VM_DELETE_CLICK, (eventData, extra) -> clearFileAndRes());
        bindViewEventHandler(VM_SEND_CLICK, (eventData, extra) -> onSendClick());
    }

    /**
     * Returns to the empty state: cancels a live recording, deletes the recorded and processed files, drops the
     * playable and clears the flags. After this, hasAudio() is false and the next startRecording()
     * makes a new output file. VM_EVENT_DELETE_SUCCESS fires last.
     */
    public void clearFileAndRes() {
        if (mAudioRecorder.isRecording() || mAudioRecorder.isPausing()) {
            mAudioRecorder.cancel();
        }
        mAudioRecorder.reset();
        if (mProcessFile != null) {
            FileUtils.deleteRecursively(mProcessFile.getPath());
        }
        if (mOutputFile != null) {
            FileUtils.deleteRecursively(mOutputFile.getPath());
        }
        mVoiceMsgInfo.filePath = null;
        mMaxVolume = 0;
        mPlayModel.release();
        mOutputFile = null;
        mProcessFile = null;
        stopPlaying();
        mVoiceMsgPlayable = null;
        isReachMaxDuration = false;
        hasRecorded = false;
        fireEvent(VM_EVENT_DELETE_SUCCESS);
    }

    /**
     * Handlers get the same mVoiceMsgInfo instance that onRecordStop fills in; clearFileAndRes
     * only clears its file path.
     */
    private void onSendClick() {
        /**
         * 在这个事件里对语音消息的发布做处理，要注意一点的是，语音消息对象要作为参数传递
         */
        fireEvent(VM_EVENT_SEND_START, mVoiceMsgInfo);
    }

    public boolean isRecording() {
        return mAudioRecorder.isRecording();
    }

    /**
     * 录制前，在界面侧必须要先拿到录音权限，否则录音失败,viewModel 不做权限判断
     */
    public void startRecording() {

        // The focus result is only logged; recording goes ahead whether or not focus was granted.
        AppLogger.debug("focusGain: " + AudioFocusUtils.requestFocus(mAudioFocusChangeListener));

        // The output file, its playable and the storage processor's path are set up once per
        // message; calls made after a stop reuse the same path until clearFileAndRes clears it.
        if (mOutputFile == null) {
            mOutputFile = makeAudioOutputFileByCurrentTime();
            mVoiceMsgPlayable = new VoiceMsgPlayable(mOutputFile.getPath());
            mStorageProcessor.setPath(mOutputFile.getPath());
        }

        // Needs at least 2.88E06 bytes free on the output file's volume. With less,
        // VM_EVENT_RECORD_STOP fires with a StorageSpaceException and VM_EVENT_RECORD_START does
        // not fire.
        if (!checkAvailableStorage()) {
            onRecordError(new StorageSpaceException());
            return;
        }

        // Guarded so a second call while recording does not restart the recorder, though
        // VM_EVENT_RECORD_START still fires again.
        if (!mAudioRecorder.isRecording()) {
            mAudioRecorder.start(mOutputFile.getPath());
        }

        fireEvent(VM_EVENT_RECORD_START);
    }

    /**
     * Does nothing unless the recorder is recording or paused, so onPause can call it at any time.
     */
    public void stopRecording() {
        if (mAudioRecorder.isPausing() || mAudioRecorder.isRecording()) {
            mAudioRecorder.stop();
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void stopPlaying() {
        // play2 flips the state, so the playing() checks keep stop and start from doing the
        // opposite.
        if (mVoiceMsgPlayable != null && mVoiceMsgPlayable.playing()) {
            mPlayModel.play2(mVoiceMsgPlayable);
        }
    }

    public void startPlaying() {
        if (mVoiceMsgPlayable != null && !mVoiceMsgPlayable.playing()) {
            mPlayModel.play2(mVoiceMsgPlayable);
        }
    }

    public boolean hasAudio() {
        return hasRecorded;
    }

    public boolean isReachMaxDuration() {
        return isReachMaxDuration;
    }

    /**
     * VM_EVENT_RECORD_STOP fires before the fields below are set, so its handlers still see the
     * old hasAudio() and isReachMaxDuration() values. cancelled is not read, so every stop without
     * an error marks hasRecorded. The info's duration is taken from endTime.
     */
    private void onRecordStop(boolean cancelled, RecordInfo recordResult) {
        fireEvent(VM_EVENT_RECORD_STOP, recordResult);
        AppLogger.debug("onRecordStop, recordResult duration: " + recordResult.startTime + "  , file duration: " +
                AudioDurationUtils.durationOfFile(mOutputFile, mRecordConfig.sampleRate, mRecordConfig.bitsPerSample, mRecordConfig.channels));

        hasRecorded = true;
        isReachMaxDuration = recordResult.completed;
        AudioFocusUtils.abandonFocus(mAudioFocusChangeListener);

        mVoiceMsgInfo.filePath = recordResult.filePath;
        mVoiceMsgInfo.duration = recordResult.endTime;
        mVoiceMsgInfo.startTime = recordResult.startTime;
    }

    /**
     * Errors share VM_EVENT_RECORD_STOP with normal stops; handlers tell them apart by a Throwable
     * payload instead of a RecordInfo.
     */
    private void onRecordError(Throwable error) {
        fireEvent(VM_EVENT_RECORD_STOP, error);
    }

    /**
     * Ignores a null map and looks only at the storage processor's entry; if that processor
     * reports needExit, the stop is reported as a StorageSpaceException.
     */
    protected void onProcessStop(Map<String, IAudioProcessor> processorsError) {
        if (processorsError == null) {
            return;
        }
        for (Map.Entry<String, IAudioProcessor> entry : processorsError.entrySet()) {
            if (PROCESSOR_STORAGE.equals(entry.getKey())) {
                if (entry.getValue().needExit()) {
                    onRecordError(new StorageSpaceException());
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVolumeChange(final VolumeInfo volumeInfo) {
        AppLogger.debug("volume: " + volumeInfo.volume);
        // Negative readings are dropped. mMaxVolume only rises until clearFileAndRes resets it,
        // and is the loudest level used for gain in generateProcessAudioFile.
        if (volumeInfo.volume < 0) {
            return;
        }
        if (mMaxVolume < volumeInfo.volume) {
            AppLogger.debug("maxVolume: " + mMaxVolume + "  , currentVolume: " + volumeInfo.volume);
            mMaxVolume = volumeInfo.volume;
        }
        fireEvent(VM_EVENT_VOLUME_CHANGE, volumeInfo.volume);
    }

    /**
     * Runs generateProcessAudioFile after both error and normal stops, so a processed copy is
     * tried from whatever the output file holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecorderStop(RecordStopInfo stopInfo) {
        // A stop report that arrives after clearFileAndRes has set mOutputFile to null is ignored
        // here, which also keeps getProcessAudioFilePath from reading a null file.
        if (mOutputFile == null) {
            return;
        }
        if (stopInfo.error != null) {
            onRecordError(stopInfo.error);
        } else {
            AppLogger.debug("onRecorderStop");
            onRecordStop(stopInfo.cancelled, stopInfo.recordInfo);
        }

        AppLogger.debug("mMaxVolume: " + mMaxVolume);

        generateProcessAudioFile();
    }

    private void generateProcessAudioFile() {
        // On success, mVoiceMsgPlayable is replaced so later audition plays the processed file.
        // Failures are only logged, leaving the earlier playable in place.
        // FFmpeg runs on the io thread; the results are stored on the main thread.
        final File processFile = new File(getProcessAudioFilePath());
        // Copied before the io-thread work, so later volume readings or a reset do not change the
        // gain used for this run.
        final double maxVolume = mMaxVolume;
        Observable.just(mOutputFile).map(file -> {
                AppLogger.debug("start process file");

                long startTime = System.currentTimeMillis();

                // Any earlier processed file at the same path is deleted first, so this run never
                // meets an old output there.
                FileUtils.deleteRecursively(processFile.getPath());

                // 按最大音量把整段音频增益到目标音量
                String cmd = String.format(Locale.US, "-i %s -filter:a volume=%fdB %s", file.getPath(), TARGET_VOLUME - maxVolume, processFile.getPath());
                // With TARGET_VOLUME 40 and a loudest reading of 25, the filter becomes
                // volume=15.000000dB. If no reading was positive, mMaxVolume stays 0 and the gain
                // is the full 40 dB.
                FFMpeg.execute(cmd);

                long duration = System.currentTimeMillis() - startTime;

                AppLogger.debug("finish process file, duration: " + duration + "  , filePath: " + processFile.getPath());
                return processFile;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(file -> {
            // mProcessFile is stored so that clearFileAndRes deletes this file as well.
            mProcessFile = file;
            mVoiceMsgPlayable = new VoiceMsgPlayable(file.getPath());
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                AppLogger.debug("process file error: " + Log.getStackTraceString(throwable));
            }
        });
    }

    /**
     * Adds a process_ prefix to the file name, so .../voice/123.wav becomes
     * .../voice/process_123.wav.
     */
    private String getProcessAudioFilePath() {
        return mOutputFile.getPath().replace(mOutputFile.getName(), "process_" + mOutputFile.getName());
    }

    /**
     * EventBus delivers ProcessStopInfo here: errors go to onProcessError, and otherwise the
     * processor map goes to the protected overload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProcessStop(ProcessStopInfo processStop) {
        if (processStop.error != null) {
            onProcessError(processStop.error);
        } else {
            AppLogger.debug("onProcessStop");
            onProcessStop(processStop.processors);
        }
    }

    private void onProcessError(Throwable error) {

    }

    /**
     * Moving to the background stops any recording and any audition.
     */
    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        stopRecording();
        stopPlaying();
    }

    /**
     * Returns true when no output file is set yet, because there is no path to measure. Otherwise
     * 2,000,000 free bytes fails the check and 3,000,000 passes.
     */
    private boolean checkAvailableStorage() {
        if (mOutputFile != null) {
            long availableStorage = FileUtils.getSpaceForPath(mOutputFile.getPath());
            AppLogger.debug("availableStorage: " + availableStorage + "   ,maxSize: " + 2.88E06);
            return availableStorage >= 2.88E06;
        }
        return true;
    }

    /**
     * Sets mVoiceMsgInfo.timestamp as a side effect and uses it as the id of the per-message
     * folder. The file goes in that folder's voice subfolder and is named by a second clock
     * reading, giving qx_<timestamp>/voice/<now>.wav under the cache dir.
     */
    private File makeAudioOutputFileByCurrentTime() {
        mVoiceMsgInfo.timestamp = System.currentTimeMillis();
        File dir = new File(VoiceMsgDirs.getInstance().getDirForId(mVoiceMsgInfo.timestamp), "voice");
        long now = System.currentTimeMillis();
        return new File(dir, now + ".wav");
    }

    /**
     * Focus changes are only logged; recording and playback do not react to them.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            AppLogger.debug("onAudioFocusChange: " + focusChange);
        }
    };

    /**
     * Releases the recorder and stops EventBus delivery first, then stops any audition and gives
     * up audio focus.
     */
    @Override
    public void onCleared() {
        super.onCleared();
        mAudioRecorder.release();
        EventBus.getDefault().unregister(this);
        stopPlaying();
        AudioFocusUtils.abandonFocus(mAudioFocusChangeListener);
    }
}
