/*
 * Drives an audio-article editor: it records mono 16 kHz 16-bit WAV audio into a per-draft folder
 * and lets the user audition, cut, delete and publish it, saving a draft as edits happen. View
 * clicks arrive through handlers bound in the constructor, and results go back to the view as
 * named events through fireEvent. Recorder, processor and publish results arrive as EventBus
 * events on the main thread. A record click first shows a countdown, and onCountdownOver then
 * starts a fresh recording or resumes a paused or restored one. loadAudioArticleDraftInfo must run
 * before any method that reads the draft, because the constructor does not create it.
 */
package com.draratro.android.edit.viewmodel;

import android.app.Application;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.au.callevex.exo.ExoPlayerWrapper;
import com.au.callevex.fft.FFTFilter;
import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.polo.ActivityHashTagInfo;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.InitConfigData;
import com.weltezo.android.thirdpart.ffmpeg.FFMpeg;
import com.weltezo.android.util.AudioFocusUtils;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.Navigator;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.log.AppLogger;
import com.draratro.android.edit.EditPermissions;
import com.draratro.android.edit.draft.ArticleCacheFiles;
import com.draratro.android.edit.draft.ArticleDraftManager;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.exception.StorageSpaceException;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.draratro.android.edit.pojo.AudioArticlePlayable;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.edit.pojo.PublishArticleEvent;
import com.draratro.android.noise.NoiseSuppressProcessor;
import com.draratro.android.noise.StorageSpaceProcessor;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.PlayModel;
import com.draratro.android.stat.Stat;
import com.draratro.android.utils.AudioDurationUtils;
import com.draratro.recorder.AudioRecorder;
import com.draratro.recorder.event.ProcessStopInfo;
import com.draratro.recorder.event.RecordStopInfo;
import com.draratro.recorder.event.VolumeInfo;
import com.draratro.recorder.model.AudioProperties;
import com.draratro.recorder.model.RecordInfo;
import com.draratro.recorder.listener.OnAudioFrameCapturedListener;
import com.draratro.recorder.processor.DurationAudioProcessor;
import com.draratro.recorder.processor.IAudioProcessor;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 文章编辑逻辑Viewmodel
 *
 */
public class AudioArticleViewModel
  extends BaseViewModel
{
  public static final String KEY_IS_ANONYMOUS = "key_is_anonymous";
  private static final String PROCESSOR_NS = "ns_processor";
  private static final String PROCESSOR_STORAGE = "storage_processor";
  private static final String PROCESSOR_TIME = "time_processor";
  private static final double TARGET_VOLUME = 40.0D;
  public static final String VM_AUDITION_CLICK = "vm_play_click";
  public static final String VM_CLOSE_CLICK = "vm_close_click";
  public static final String VM_DELETE_CLICK = "vm_delete_click";
  public static final String VM_EVENT_AUDITION_START = "vme_audition_start";
  public static final String VM_EVENT_AUDITION_STOP = "vme_audition_stop";
  public static final String VM_EVENT_CUT_AUDIO_RESULT = "vme_cut_audio_result";
  public static final String VM_EVENT_DELETE_SUCCESS = "vme_delete_success";
  public static final String VM_EVENT_FINISH = "vme_finish";
  public static final String VM_EVENT_GET_DRAFT = "vme_get_draft";
  public static final String VM_EVENT_PLAY_ON_KICKED = "vme_play_on_kicked";
  public static final String VM_EVENT_PUBLISH_FAILURE = "vme_publish_failure";
  public static final String VM_EVENT_PUBLISH_START = "vme_publish_start";
  public static final String VM_EVENT_RECORD_PAUSE = "vme_record_pause";
  public static final String VM_EVENT_RECORD_REACH_MAX_DURATION = "vme_record_reach_max_duration";
  public static final String VM_EVENT_RECORD_RESUME = "vme_record_resume";
  public static final String VM_EVENT_RECORD_START = "vme_record_start";
  public static final String VM_EVENT_RECORD_STOP = "vme_record_stop";
  public static final String VM_EVENT_REQUEST_PERMISSIONS = "vme_request_permissions";
  public static final String VM_EVENT_SHOW_COUNTDOWN = "vme_show_countdown";
  public static final String VM_EVENT_UPDATE_VOLUME_COEFFICIENT = "vme_update_volume_coefficient";
  public static final String VM_RECORD_CLICK = "vm_record_click";
  /**
   * Current draft. It is null until loadAudioArticleDraftInfo runs, and many methods dereference
   * it and its data without a check.
   */
  private AudioArticleDraftInfo mAudioArticleDraftInfo;
  private AudioArticlePlayable mAudioArticlePlayable;
  /**
   * Raw WAV being recorded. It is chosen lazily in startRecord or restored from a draft, and it is
   * null again after a delete.
   */
  private File mAudioOutputFile;
  private AudioRecorder mAudioRecorder;
  private AudioProperties mRecordConfig;
  private StorageSpaceProcessor mStorageProcessor;
  /**
   * Only stored and returned here; publishing reads anonymity from the key_is_anonymous binding
   * instead.
   */
  private boolean supportAnonymous;
  /**
   * Running sum of the first 10 audible volume samples. onVolumeChange divides it into an average
   * once.
   */
  private double mAverageVolume = 0.0D;
  /**
   * Playback model for auditioning. Its callback turns the player's playing or not-playing reports
   * into single start and stop events, using isPlaying so repeated reports with the same state
   * fire nothing.
   */
  private PlayModel mPlayModel = new PlayModel("scene_record_audio_article", "", null, new PlayModel.CallbackAdapter()
  {
    @Override
    public void onKicked(@Nullable IPlayable playable)
    {
      AudioArticleViewModel.this.fireEvent("vme_play_on_kicked", new Object[0]);
    }
    
    @Override
    public void onPlay(IPlayable playable)
    {
      super.onPlay(playable);
      AppLogger.log("playable onPlay");
    }
    
    @Override
    public void onPlayableEvent(IPlayable playable)
    {
      AppLogger.log("playable start: " + playable.playing() + "  " + playable.duration() + "  " + playable.progress());
      if (playable.playing())
      {
        if (!AudioArticleViewModel.this.isPlaying)
        {
          AudioArticleViewModel.this.isPlaying = true;
          AudioArticleViewModel.this.fireEvent("vme_audition_start", new Object[0]);
        }
        return;
      }
      if (AudioArticleViewModel.this.isPlaying)
      {
        AudioArticleViewModel.this.isPlaying = false;
        AudioArticleViewModel.this.fireEvent("vme_audition_stop", new Object[0]);
      }
    }
  });
  /**
   * Stays 1.0 until ten audible samples are collected, then holds 40 divided by their average,
   * clamped to the range 1 to 3.
   */
  private double mVolumeCoefficient = 1.0D;
  private int mVolumeCallbackCount;
  /**
   * Only logs focus changes. The same instance is passed to both requestFocus and abandonFocus so
   * the two calls refer to one request.
   */
  private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
  {
    @Override
    public void onAudioFocusChange(int focusChange)
    {
      AppLogger.log("onAudioFocusChange: " + focusChange);
    }
  };
  /**
   * Gain-adjusted copy named process_ plus the raw file name. When it exists it is preferred for
   * playback.
   */
  private File mProcessAudioFile;
  /**
   * Set when a draft with an existing audio file was loaded. The next countdown then continues
   * that file on disk instead of starting a new one.
   */
  private boolean isDraftResume;
  private boolean hasRecorded;
  /**
   * Loudest non-negative volume seen. Only onVolumeChange changes it, so it spans every recording
   * made by this instance, including after a delete.
   */
  private double mMaxVolume;
  private boolean isGetVolumeCoefficient;
  private boolean isPlaying;
  /**
   * Set from a completed recording or from a restored duration of at least 180000. While set, a
   * record click reports the limit instead of recording.
   */
  private boolean isReachMaxDuration;
  
  public AudioArticleViewModel(@NonNull Application application)
  {
    super(application);
    registerBinding();
    // The recording format is mono, 16000 Hz, 16 bits per sample. Duration calculations elsewhere
    // in this class reuse these same fields.
    this.mRecordConfig = new AudioProperties();
    this.mRecordConfig.channels = 1;
    this.mRecordConfig.sampleRate = 16000;
    this.mRecordConfig.bitsPerSample = 16;
    // Uses the same 8640000 threshold that checkAvailableStorage compares free space against. Its
    // path is set whenever the output file changes.
    this.mStorageProcessor = new StorageSpaceProcessor(8640000.0D);
    // The keys given here are the ones onProcessStop looks up. The 180000 limit is the same one
    // loadAudioArticleDraftInfo compares saved durations against.
    this.mAudioRecorder = AudioRecorder.create().setProperties(this.mRecordConfig).addAudioProcessor("time_processor", new DurationAudioProcessor(this.mRecordConfig, 180000L)).addAudioProcessor("storage_processor", this.mStorageProcessor);
    this.mAudioRecorder.addAudioProcessor("ns_processor", new NoiseSuppressProcessor());
    // Registration is needed for the @Subscribe handlers below to receive events. onCleared
    // unregisters it.
    EventBus.getDefault().register(this);
  }
  
  /**
   * Returns true while no output file exists yet, because there is no path to measure. Otherwise
   * it needs at least 8640000 free for that path, so 9000000 passes and 8000000 fails.
   */
  private boolean checkAvailableStorage()
  {
    if (this.mAudioOutputFile != null)
    {
      long availableStorage = FileUtils.getSpaceForPath(this.mAudioOutputFile.getPath());
      AppLogger.log("availableStorage: " + availableStorage + "   ,maxSize: " + 8640000.0D);
      if (availableStorage >= 8640000.0D) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  private boolean checkRecordPermission()
  {
    return EasyPermissions.hasPermissions(getApplication(), EditPermissions.PERMISSIONS);
  }
  
  /**
   * Blanks only the audio fields, keeping title and tags. It does nothing when no draft or draft
   * data exists.
   */
  private void clearDraftAudioInfo()
  {
    if ((this.mAudioArticleDraftInfo == null) || (this.mAudioArticleDraftInfo.data == null)) {
      return;
    }
    this.mAudioArticleDraftInfo.data.audioPath = "";
    this.mAudioArticleDraftInfo.data.audioDuration = 0L;
    this.mAudioArticleDraftInfo.data.audioSize = 0L;
    this.mAudioArticleDraftInfo.data.audioUrl = "";
  }
  
  /**
   * Picks a random background from the init config's list, so a list of 4 gives an index from 0 to
   * 3. It returns null when there is no config or the list is empty.
   */
  private String chooseCoverUrl()
  {
    InitConfigData config = AppGlobals.getInitConfig();
    if ((config != null) && (!CollectionUtil.isEmpty(config.audioArticleBgList)))
    {
      int size = config.audioArticleBgList.size();
      int index = new Random().nextInt(size);
      return config.audioArticleBgList.get(index);
    }
    return null;
  }
  
  /**
   * Requires mAudioOutputFile to be set, since the processed file path is derived from it.
   */
  private void generateProcessAudioFile()
  {
    // The maximum volume is captured now, so later samples do not change this run's gain. For
    // example, a maximum of 25 gives +15 dB and a maximum of 50 gives -10 dB.
    final double maxVolume = this.mMaxVolume;
    final File processFile = new File(getProcessAudioFilePath());
    Observable.just(this.mAudioOutputFile).map(new Function<File, File>()
    {
      @Override
      public File apply(File file)
        throws Exception
      {
        AppLogger.log("start process file");
        long startTime = System.currentTimeMillis();
        // Any earlier processed file is removed first so FFmpeg writes to a fresh path. The
        // Locale.US formatting below keeps a dot as the decimal separator in the dB value.
        FileUtils.deleteRecursively(processFile.getPath());
        // Apply a gain that brings the loudest recorded volume up to the target volume
        FFMpeg.execute(String.format(Locale.US, "-i %s -filter:a volume=%fdB %s", file.getPath(), TARGET_VOLUME - maxVolume, processFile.getPath()));
        AppLogger.log("finish process file, duration: " + (System.currentTimeMillis() - startTime) + "  , filePath: " + processFile.getPath());
        return processFile;
      }
    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<File>()
    {
      @Override
      public void accept(File file)
        throws Exception
      {
        // On success the processed copy replaces the raw file as the audition source. On error the
        // previous playable stays and the failure is only logged.
        AudioArticleViewModel.this.mProcessAudioFile = file;
        AudioArticleViewModel.this.mAudioArticlePlayable = new AudioArticlePlayable(file.getPath());
      }
    }, new Consumer<Throwable>()
    {
      @Override
      public void accept(Throwable throwable)
        throws Exception
      {
        AppLogger.log("process file error: " + Log.getStackTraceString(throwable));
      }
    });
  }
  
  /**
   * Inserts process_ before the file name in the same folder. For example, audio/12345.wav becomes
   * audio/process_12345.wav. It needs mAudioOutputFile to be non-null.
   */
  private String getProcessAudioFilePath()
  {
    return this.mAudioOutputFile.getPath().replace(this.mAudioOutputFile.getName(), "process_" + this.mAudioOutputFile.getName());
  }
  
  /**
   * Playback is stopped first, then storage is checked, then focus is requested. Focus is
   * requested whether or not permission is held, and without permission the view is asked to
   * request it; onPermissionsGranted re-enters here afterwards.
   */
  private void handleRecordClick()
  {
    stopPlay();
    if (!checkAvailableStorage())
    {
      onRecordError(new StorageSpaceException());
      return;
    }
    boolean focusGain = AudioFocusUtils.requestFocus(this.mAudioFocusChangeListener);
    AppLogger.log("focusGain: " + focusGain);
    if (checkRecordPermission())
    {
      if (this.isReachMaxDuration)
      {
        fireEvent("vme_record_reach_max_duration", new Object[0]);
        return;
      }
      // Not recording, which covers both fresh and paused states, only shows the countdown. The
      // actual start or resume happens in onCountdownOver. A click while recording pauses instead.
      if (!this.mAudioRecorder.isRecording())
      {
        fireEvent("vme_show_countdown", new Object[0]);
        return;
      }
      pauseRecord();
      return;
    }
    fireEvent("vme_request_permissions", new Object[0]);
  }
  
  /**
   * Builds a name from the current time in millis inside the draft's audio subfolder, for example
   * audio/12345.wav.
   */
  private File makeAudioOutputFileByCurrentTime()
  {
    File audioDir = new File(ArticleCacheFiles.getInstance().getArticleDraftDir(this.mAudioArticleDraftInfo.draftId), "audio");
    long currentTimeMillis = System.currentTimeMillis();
    return new File(audioDir, currentTimeMillis + ".wav");
  }
  
  private void onProcessError(Throwable throwable) {}
  
  private void onRecordError(Throwable throwable)
  {
    fireEvent("vme_record_stop", throwable);
  }
  
  /**
   * Called with isPause taken from the stop event's cancelled flag. Both branches persist the
   * draft and release audio focus. A completed recording locks further recording through
   * isReachMaxDuration.
   */
  private void onRecordStop(boolean isPause, RecordInfo recordInfo)
  {
    this.mAudioArticleDraftInfo.data.audioPath = recordInfo.filePath;
    this.mAudioArticleDraftInfo.data.audioDuration = recordInfo.startTime;
    this.mAudioArticleDraftInfo.data.audioSize = recordInfo.endTime;
    if (isPause) {
      fireEvent("vme_record_pause", recordInfo);
    } else {
      fireEvent("vme_record_stop", recordInfo);
    }
    AppLogger.log("onRecordStop, recordResult duration: " + recordInfo.startTime + "  , file duration: " + AudioDurationUtils.durationOfFile(this.mAudioOutputFile, this.mRecordConfig.sampleRate, this.mRecordConfig.bitsPerSample, this.mRecordConfig.channels));
    this.hasRecorded = true;
    this.isReachMaxDuration = recordInfo.completed;
    ArticleDraftManager.getInstance().saveDraft(this.mAudioArticleDraftInfo);
    ArticleDraftManager.getInstance().updateLastEditId(this.mAudioArticleDraftInfo);
    AudioFocusUtils.abandonFocus(this.mAudioFocusChangeListener);
  }
  
  private void pauseRecord()
  {
    if (this.mAudioRecorder.isRecording()) {
      this.mAudioRecorder.pause();
    }
  }
  
  /**
   * Maps each view event key to its handler. The play click passes whichever playable is current,
   * raw or processed.
   */
  private void registerBinding()
  {
    bindViewEventHandler("vm_close_click", (event, value) -> AudioArticleViewModel.this.onCloseClick());
    bindViewEventHandler("vm_record_click", (event, value) -> AudioArticleViewModel.this.handleRecordClick());
    bindViewEventHandler("vm_delete_click", (event, value) -> AudioArticleViewModel.this.onDeleteClick());
    bindViewEventHandler("vm_play_click", (event, value) -> AudioArticleViewModel.this.mPlayModel.play2(AudioArticleViewModel.this.mAudioArticlePlayable));
  }
  
  /**
   * A new id comes from ArticlePublishManager, with empty data, so the draft can be saved and
   * published later.
   */
  private void resetDraftInfo()
  {
    this.mAudioArticleDraftInfo = null;
    long draftId = ArticlePublishManager.getInstance().generateId();
    this.mAudioArticleDraftInfo = new AudioArticleDraftInfo(draftId);
    this.mAudioArticleDraftInfo.data = new AudioArticleDraftInfo.Data();
  }
  
  /**
   * A restored draft is resumed from its file on disk once, and the flag is then cleared so later
   * pauses use the recorder's in-memory resume. Without a pause or a restored draft, nothing
   * happens.
   */
  private void resumeRecord()
  {
    if (!checkAvailableStorage())
    {
      onRecordError(new StorageSpaceException());
      return;
    }
    if (this.isDraftResume)
    {
      this.isDraftResume = false;
      this.mAudioRecorder.resumeFrom(this.mAudioOutputFile.getPath());
      fireEvent("vme_record_resume", new Object[0]);
      return;
    }
    if (this.mAudioRecorder.isPausing())
    {
      this.mAudioRecorder.resume();
      fireEvent("vme_record_resume", new Object[0]);
    }
  }
  
  /**
   * Chooses the output file only once per recording: the draft's saved path if it has one,
   * otherwise a new time-named file. The playable and storage processor then follow that path.
   */
  private void startRecord()
  {
    if (this.mAudioOutputFile == null)
    {
      if (TextUtils.isEmpty(this.mAudioArticleDraftInfo.data.audioPath)) {
        this.mAudioOutputFile = makeAudioOutputFileByCurrentTime();
      } else {
        this.mAudioOutputFile = new File(this.mAudioArticleDraftInfo.data.audioPath);
      }
      this.mAudioArticlePlayable = new AudioArticlePlayable(this.mAudioOutputFile.getPath());
      this.mStorageProcessor.setPath(this.mAudioOutputFile.getPath());
    }
    if (!checkAvailableStorage())
    {
      onRecordError(new StorageSpaceException());
      return;
    }
    // The start event is fired even when the recorder was already running.
    if (!this.mAudioRecorder.isRecording()) {
      this.mAudioRecorder.start(this.mAudioOutputFile.getPath());
    }
    fireEvent("vme_record_start", new Object[0]);
  }
  
  private void stopRecord()
  {
    if ((this.mAudioRecorder.isPausing()) || (this.mAudioRecorder.isRecording())) {
      this.mAudioRecorder.stop();
    }
  }
  
  /**
   * FFT listeners attach to the shared player's filter, so they receive data from audition
   * playback rather than from recording.
   */
  public void addAuditionFftUpdateListener(FFTFilter.FFTUpdateListener listener)
  {
    ExoPlayerWrapper.getInstance().getFftFilter().addListener(listener);
  }
  
  /**
   * Frame listeners receive audio captured by this recorder while recording.
   */
  public void addOnAudioFrameCapturedListener(OnAudioFrameCapturedListener listener)
  {
    this.mAudioRecorder.addFrameListener(listener);
  }
  
  public AudioArticleDraftInfo.Data getAudioArticleDraftInfoData()
  {
    return this.mAudioArticleDraftInfo.data;
  }
  
  /**
   * Returns an empty string rather than null when nothing has been recorded.
   */
  public String getLastWavFile()
  {
    if (this.mAudioOutputFile != null) {
      return this.mAudioOutputFile.getAbsolutePath();
    }
    return "";
  }
  
  public AudioProperties getRecordConfig()
  {
    return this.mRecordConfig;
  }
  
  public List<HashTagInfo> getSelectedTagList()
  {
    return this.mAudioArticleDraftInfo.data.tags;
  }
  
  public String getTitle()
  {
    return this.mAudioArticleDraftInfo.data.title;
  }
  
  public boolean hasAudio()
  {
    return this.hasRecorded;
  }
  
  public boolean isReachMaxDuration()
  {
    return this.isReachMaxDuration;
  }
  
  public boolean isRecording()
  {
    return (this.mAudioRecorder != null) && (this.mAudioRecorder.isRecording());
  }
  
  public boolean isSupportAnonymous()
  {
    return this.supportAnonymous;
  }
  
  /**
   * There are three outcomes. With no saved draft, a fresh one is created. With a saved draft
   * whose audio file still exists, it is restored for resuming. With a saved draft whose file is
   * gone, that draft is removed and a fresh one is created.
   */
  public void loadAudioArticleDraftInfo()
  {
    this.mAudioArticleDraftInfo = ArticleDraftManager.getInstance().getLastEditAudioDraft();
    if (this.mAudioArticleDraftInfo == null)
    {
      resetDraftInfo();
      return;
    }
    if (FileUtils.fileExists(this.mAudioArticleDraftInfo.data.audioPath))
    {
      this.mAudioOutputFile = new File(this.mAudioArticleDraftInfo.data.audioPath);
      this.mProcessAudioFile = new File(getProcessAudioFilePath());
      // The processed copy is used when a previous session produced it; otherwise playback falls
      // back to the raw recording.
      if (this.mProcessAudioFile.exists()) {
        this.mAudioArticlePlayable = new AudioArticlePlayable(this.mProcessAudioFile.getPath());
      } else {
        this.mAudioArticlePlayable = new AudioArticlePlayable(this.mAudioOutputFile.getPath());
      }
      this.mStorageProcessor.setPath(this.mAudioOutputFile.getPath());
      this.isDraftResume = true;
      // For example, a saved duration of 180000 or more marks the limit as reached, so a record
      // click only reports it.
      this.isReachMaxDuration = this.mAudioArticleDraftInfo.data.audioDuration >= 180000L;
      this.hasRecorded = true;
      fireEvent("vme_get_draft", this.mAudioArticleDraftInfo);
      return;
    }
    ArticleDraftManager.getInstance().removeDraft(this.mAudioArticleDraftInfo.draftId);
    resetDraftInfo();
  }
  
  /**
   * The statistic is sent on every click. While recording, the first close only stops the
   * recorder; a close when not recording fires the finish event.
   */
  public void onCloseClick()
  {
    Stat.controlHit("audio_edit", "cancel_click").send2();
    if (isRecording())
    {
      stopRecord();
      return;
    }
    fireEvent("vme_finish", new Object[0]);
  }
  
  /**
   * Called after the countdown shown by handleRecordClick. A paused recorder or a restored draft
   * resumes; otherwise a new recording starts.
   */
  public void onCountdownOver()
  {
    if ((this.mAudioRecorder.isPausing()) || (this.isDraftResume))
    {
      resumeRecord();
      return;
    }
    startRecord();
  }
  
  /**
   * Cancels any running or paused recording, resets the recorder, removes the saved draft and its
   * processed file, and clears all recording flags. The draft id and its title and tags stay in
   * memory.
   */
  public void onDeleteClick()
  {
    if ((this.mAudioRecorder.isRecording()) || (this.mAudioRecorder.isPausing())) {
      this.mAudioRecorder.cancel();
    }
    this.mAudioRecorder.reset();
    ArticleDraftManager.getInstance().removeDraft(this.mAudioArticleDraftInfo.draftId);
    if (this.mProcessAudioFile != null) {
      FileUtils.deleteRecursively(this.mProcessAudioFile.getPath());
    }
    this.mPlayModel.release();
    this.mAudioOutputFile = null;
    this.mAudioArticlePlayable = null;
    stopPlay();
    this.mAudioArticlePlayable = null;
    clearDraftAudioInfo();
    this.isDraftResume = false;
    this.isReachMaxDuration = false;
    this.hasRecorded = false;
    fireEvent("vme_delete_success", new Object[0]);
  }
  
  /**
   * Only the storage processor entry is checked. If it asks to exit, a StorageSpaceException
   * reaches the view as a record stop, and the scan ends there.
   */
  protected void onProcessStop(Map<String, IAudioProcessor> processors)
  {
    if (processors == null) {
      return;
    }
    for (Map.Entry<String, IAudioProcessor> entry : processors.entrySet())
    {
      if (("storage_processor".equals(entry.getKey())) && (entry.getValue().needExit()))
      {
        onRecordError(new StorageSpaceException());
        break;
      }
    }
  }
  
  /**
   * An error on the process stop event goes to onProcessError, which does nothing; without an
   * error, the processor map is checked.
   */
  @Subscribe(threadMode=ThreadMode.MAIN)
  public void onProcessStop(ProcessStopInfo stopInfo)
  {
    if (stopInfo.error != null)
    {
      onProcessError(stopInfo.error);
      return;
    }
    AppLogger.log("onProcessStop");
    onProcessStop(stopInfo.processors);
  }
  
  /**
   * Requires the key_is_anonymous binding to hold a Boolean, which is stored as 1 or 0. A random
   * cover is chosen before the draft is handed to the publish manager.
   */
  public void onPublishClick()
  {
    int isAnonymous = ((Boolean)getBindingValue("key_is_anonymous")).booleanValue() ? 1 : 0;
    AppLogger.log("isAnonymous  = " + (isAnonymous != 0));
    this.mAudioArticleDraftInfo.data.isAnonymous = isAnonymous;
    this.mAudioArticleDraftInfo.data.coverUrl = chooseCoverUrl();
    Stat.controlHit("audio_edit", "publish_click").property("qe_title", this.mAudioArticleDraftInfo.data.title).send2();
    ArticlePublishManager.getInstance().publish(this.mAudioArticleDraftInfo);
  }
  
  /**
   * Applies only when the cut came from the draft's current audio file. The output file, size,
   * duration, storage path and playable all move to the cut file, and the original file is
   * deleted. The draft is saved, and a new processed copy is generated at the end.
   */
  public void onWavFileCut(String originalPath, String audioPath)
  {
    if (TextUtils.isEmpty(audioPath)) {
      return;
    }
    File cutFile = new File(audioPath);
    if (!cutFile.exists()) {
      return;
    }
    if ((!TextUtils.isEmpty(originalPath)) && (originalPath.equals(this.mAudioArticleDraftInfo.data.audioPath)))
    {
      this.mAudioOutputFile = cutFile;
      this.mAudioRecorder.cutOff(audioPath);
      this.mAudioArticleDraftInfo.data.audioPath = audioPath;
      this.mAudioArticleDraftInfo.data.audioSize = FileUtils.getSize(this.mAudioOutputFile);
      this.mAudioArticleDraftInfo.data.audioDuration = AudioDurationUtils.durationOfFile(this.mAudioOutputFile, this.mRecordConfig.sampleRate, this.mRecordConfig.bitsPerSample, this.mRecordConfig.channels);
      // A cut file is shorter than the limit, so recording may continue after a cut.
      this.isReachMaxDuration = false;
      FileUtils.deleteRecursively(originalPath);
      this.mStorageProcessor.setPath(audioPath);
      this.mAudioArticlePlayable = new AudioArticlePlayable(this.mAudioOutputFile.getPath());
      fireEvent("vme_cut_audio_result", this.mAudioArticleDraftInfo);
      ArticleDraftManager.getInstance().saveDraft(this.mAudioArticleDraftInfo);
      ArticleDraftManager.getInstance().updateLastEditId(this.mAudioArticleDraftInfo);
      AppLogger.log("onWavFileCut, audioDuration duration: " + this.mAudioArticleDraftInfo.data.audioDuration);
      generateProcessAudioFile();
    }
  }
  
  /**
   * A stop with an error is reported to the view as a record stop. Either way a processed copy is
   * generated from the current output file using the maximum volume seen so far.
   */
  @Subscribe(threadMode=ThreadMode.MAIN)
  public void onRecorderStop(RecordStopInfo stopInfo)
  {
    if (stopInfo.error != null)
    {
      onRecordError(stopInfo.error);
    }
    else
    {
      AppLogger.log("onRecorderStop");
      onRecordStop(stopInfo.cancelled, stopInfo.recordInfo);
    }
    AppLogger.log("mMaxVolume: " + this.mMaxVolume);
    generateProcessAudioFile();
  }
  
  /**
   * Acts only on the event for this draft whose publish state equals 9. An AudioDetail result
   * opens its detail page, and an activity hashtag among its tags also shows an alert 500 ms
   * later. The publish start event fires for any article type once those checks pass.
   */
  @Subscribe(threadMode=ThreadMode.MAIN)
  public void onAudioArticlePublishEvent(PublishArticleEvent event)
  {
    if ((event == null) || (this.mAudioArticleDraftInfo == null)) {
      return;
    }
    if (event.localArticleId != this.mAudioArticleDraftInfo.draftId.longValue()) {
      return;
    }
    if (event.articlePublishInfo.state != 9) {
      return;
    }
    BaseArticleInfo articleInfo = ArticlePublishManager.getInstance().buildArticleInfo(event.articlePublishInfo);
    if (articleInfo instanceof AudioDetail)
    {
      Navigator.openAudioDetail(getApplication(), (AudioDetail)articleInfo);
      if ((articleInfo.tagList != null) && (!articleInfo.tagList.isEmpty()))
      {
        final ActivityHashTagInfo activityHashTag = ActivityHashTagInfo.findActivityHashTag(articleInfo.tagList);
        if (activityHashTag != null) {
          AppGlobals.runOnMainThreadDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              Navigator.openPublishSuccessAlert(AppGlobals.getAppContext(), activityHashTag);
            }
          }, 500L);
        }
      }
    }
    fireEvent("vme_publish_start", new Object[0]);
  }
  
  /**
   * Negative volumes are ignored entirely. The tenth audible sample only fills the sum, and the
   * coefficient is computed on the next non-negative callback, whose own value is not added to the
   * average.
   */
  @Subscribe(threadMode=ThreadMode.MAIN)
  public void onVolumeChange(VolumeInfo volumeInfo)
  {
    if (volumeInfo.volume < 0.0D) {
      return;
    }
    // Average the first 10 audible samples to derive a volume coefficient clamped to [1, 3]
    if (!this.isGetVolumeCoefficient)
    {
      // Samples below 8 neither count nor add to the sum, so quiet moments do not lower the
      // average.
      if (this.mVolumeCallbackCount < 10)
      {
        if (volumeInfo.volume >= 8.0D)
        {
          this.mAverageVolume += volumeInfo.volume;
          this.mVolumeCallbackCount += 1;
        }
      }
      else
      {
        this.isGetVolumeCoefficient = true;
        this.mAverageVolume /= 10.0D;
        // For example, an average of 20 gives 2.0, an average of 10 gives 4.0 which is clamped to
        // 3.0, and an average of 50 gives 0.8 which is raised to 1.0. The coefficient is computed
        // once per instance.
        this.mVolumeCoefficient = (TARGET_VOLUME / this.mAverageVolume);
        AppLogger.log("mVolumeCoefficient: " + this.mVolumeCoefficient);
        if (this.mVolumeCoefficient > 3.0D) {
          this.mVolumeCoefficient = 3.0D;
        } else if (this.mVolumeCoefficient < 1.0D) {
          this.mVolumeCoefficient = 1.0D;
        }
        fireEvent("vme_update_volume_coefficient", this.mVolumeCoefficient);
      }
    }
    if (this.mMaxVolume < volumeInfo.volume)
    {
      AppLogger.log("maxVolume: " + this.mMaxVolume + "  , currentVolume: " + volumeInfo.volume);
      this.mMaxVolume = volumeInfo.volume;
    }
  }
  
  /**
   * Leaving the screen pauses rather than stops recording, so it can be resumed after another
   * countdown.
   */
  @Override
  public void onPause(@NonNull LifecycleOwner owner)
  {
    pauseRecord();
    stopPlay();
  }
  
  /**
   * Releases the recorder and balances the EventBus registration and focus request made earlier,
   * so no events reach a cleared instance.
   */
  @Override
  public void onCleared()
  {
    super.onCleared();
    this.mAudioRecorder.release();
    EventBus.getDefault().unregister(this);
    stopPlay();
    AudioFocusUtils.abandonFocus(this.mAudioFocusChangeListener);
  }
  
  public void onPermissionsGranted()
  {
    handleRecordClick();
  }
  
  public void removeAuditionFftUpdateListener(FFTFilter.FFTUpdateListener listener)
  {
    ExoPlayerWrapper.getInstance().getFftFilter().removeListener(listener);
  }
  
  public void removeOnAudioFrameCapturedListener(OnAudioFrameCapturedListener listener)
  {
    this.mAudioRecorder.removeFrameListener(listener);
  }
  
  /**
   * Replaces any selected tags with this single tag, creating the list if needed, then saves the
   * draft and records it as the last edited one.
   */
  public void setHashTagInfo(HashTagInfo info)
  {
    if ((this.mAudioArticleDraftInfo == null) || (info == null)) {
      return;
    }
    if (this.mAudioArticleDraftInfo.data.tags == null) {
      this.mAudioArticleDraftInfo.data.tags = new ArrayList<>();
    }
    this.mAudioArticleDraftInfo.data.tags.clear();
    this.mAudioArticleDraftInfo.data.tags.add(info);
    ArticleDraftManager.getInstance().saveDraft(this.mAudioArticleDraftInfo);
    ArticleDraftManager.getInstance().updateLastEditId(this.mAudioArticleDraftInfo);
  }
  
  /**
   * Stores the given list itself, not a copy, then persists the draft.
   */
  public void setSelectedTagList(List<HashTagInfo> tags)
  {
    this.mAudioArticleDraftInfo.data.tags = tags;
    ArticleDraftManager.getInstance().saveDraft(this.mAudioArticleDraftInfo);
    ArticleDraftManager.getInstance().updateLastEditId(this.mAudioArticleDraftInfo);
  }
  
  public void setSupportAnonymous(boolean supportAnonymous)
  {
    this.supportAnonymous = supportAnonymous;
  }
  
  /**
   * Calls play2 only while the model reports playing, so calling this with nothing playing has no
   * effect.
   */
  public void stopPlay()
  {
    if (this.mPlayModel.isPlaying()) {
      this.mPlayModel.play2(this.mAudioArticlePlayable);
    }
  }
  
  /**
   * Stores the flag and persists the draft. Publishing overwrites this value from the
   * key_is_anonymous binding.
   */
  public void updateAnonymous(int isAnonymous)
  {
    this.mAudioArticleDraftInfo.data.isAnonymous = isAnonymous;
    ArticleDraftManager.getInstance().saveDraft(this.mAudioArticleDraftInfo);
    ArticleDraftManager.getInstance().updateLastEditId(this.mAudioArticleDraftInfo);
  }
  
  /**
   * Each title change is written to the draft immediately, so the title survives if the screen
   * closes without publishing.
   */
  public void updateTitle(String title)
  {
    this.mAudioArticleDraftInfo.data.title = title;
    ArticleDraftManager.getInstance().saveDraft(this.mAudioArticleDraftInfo);
    ArticleDraftManager.getInstance().updateLastEditId(this.mAudioArticleDraftInfo);
  }
}
