/*
 * Drives a screen for recording a spoken audio post. It shows a countdown before recording, times
 * the recording against a fixed cap, and draws a live spectrum from captured PCM frames. It also
 * offers audition, cut, delete and publish actions. The view model owns recording and file state:
 * the activity routes record and play taps to it by event name, then reacts to the named events it
 * posts back by switching among an empty, a recording and a has-audio layout. One Handler created
 * in initView schedules the flash hint and the rotating center tips, which run while resumed and
 * stop once recording begins.
 */
package com.draratro.android.edit.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.statusbar.util.StatusBarHelper;
import com.au.callevex.fft.FFTFilter;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.FadeTextView;
import com.weltezo.android.widget.FlashAnimationView;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.log.AppLogger;
import com.draratro.android.edit.EditPermissions;
import com.draratro.android.edit.HashTagIntentUtil;
import com.draratro.android.edit.exception.StorageSpaceException;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.draratro.android.edit.viewmodel.AudioArticleViewModel;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.stat.PageName;
import com.draratro.android.utils.CustomCountdownTimer;
import com.draratro.android.widget.AnimatedSpectrumView;
import com.draratro.android.widget.CountdownView;
import com.draratro.android.widget.NewRecordProgressButton;
import com.draratro.android.widget.PlayButton;
import com.draratro.recorder.exception.RecorderStartException;
import com.draratro.recorder.listener.OnAudioFrameCapturedListener;
import com.draratro.recorder.model.AudioProperties;
import com.draratro.recorder.model.RecordInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that the result of the record and storage request
 * raised on "vme_request_permissions" comes back to this activity.
 */
@PageName("audio_edit")
public class AudioArticleActivity extends WeltezoBaseActivity<AudioArticleViewModel>
        implements EasyPermissions.PermissionCallbacks {

    /** 录音前的倒计时布局 */
    private CountdownView mCountdownView;
    private NewRecordProgressButton mBtnRecord;
    private PlayButton mAuditionBtn;
    private ImageView mIvCut;
    private ImageView mIvDelete;
    private ImageView mIvConfirm;
    private View mDurationContainer;
    /**
     * Spectrum bars fed by fftUpdateListener, both from live capture through mFFTFilter and from
     * audition playback through the view model's audition listener.
     */
    private AnimatedSpectrumView mWaveView;
    private View mAuditionContainer;
    private TextView mTvDuration;
    private ImageView mIvClose;
    private TextView mTvTips;
    private FadeTextView mTvCenterTips1;
    private FadeTextView mTvCenterTips2;
    /** 录音提示动画 */
    private FlashAnimationView mFlashView;
    private View mCenterTipsContainer;
    private View mCenterTipsBg;
    private ViewGroup mRecordActionContainer;
    /** 录音时长计时器 */
    private CustomCountdownTimer mCountdownTimer;
    /** 显示录音操作按钮的动画 */
    private AnimatorSet mShowRecordActionBtnAnimatorSet;
    /**
     * Created at the end of initView; it posts the flash hint and the tip-change runnable, and
     * each post is paired with a removeCallbacks elsewhere in this class.
     */
    private Handler mHandler;
    /** 中间提示语的动画 */
    private AnimatorSet mCenterTipsAnimatorSet;
    /**
     * Cross-fades the two center tip views over 500 ms; its listener swaps the text and schedules
     * the next fade.
     */
    private ValueAnimator mTipsTextChangeAnimator;
    /** 发布 Dialog */
    private PublishDialogFragment mPublishDialog;

    /** 当前的录音总长,即暂停录音后的总时长 */
    private long mAudioDuration;
    /** 显示进度时使用到的长度 */
    private long mCurrentDuration;
    private Dialog mDeleteDialog;
    /**
     * Created in onCreate only after the frame listener is registered, so frames delivered before
     * that point meet a null filter and are skipped by the null checks.
     */
    private FFTFilter mFFTFilter;
    /**
     * The cap is 180000 ms, three minutes.
     */
    private long mMaxDuration = 180000L;
    /**
     * Tick period handed to the recording timer together with the remaining milliseconds, so the
     * duration label and progress ring refresh about every 60 ms.
     */
    private static final int COUNT_DOWN_INTERVAL = 60;
    /**
     * Must hold at least two entries, because initView reads indices 0 and 1 before any
     * wrap-around.
     */
    private String[] mCenterTips;
    /**
     * True while center tip view 1 is the one showing; each completed cross-fade flips it, so the
     * two views take turns as the incoming one.
     */
    private boolean mTripsAnimFlag = true;
    /**
     * Index of the tip the next fade will bring in; initView leaves it at 1, and each finished
     * fade advances it modulo the array length.
     */
    private int mCurrentCenterTipsIndex;
    private static final int REQUEST_RECORD_PERMISSIONS_CODE = 10001;

    /**
     * Starts the fade only when it is not already running, so a second post that lands mid-fade
     * does not restart it.
     */
    private Runnable changeTipsTextRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (mTipsTextChangeAnimator != null && !mTipsTextChangeAnimator.isRunning()) {
                        mTipsTextChangeAnimator.start();
                    }
                }
            };

    /**
     * Receives raw PCM chunks from the recorder and passes them to the FFT filter; ByteBuffer.wrap
     * backs the buffer with the same array instead of copying it.
     */
    private OnAudioFrameCapturedListener mAudioFrameCapturedListener =
            new OnAudioFrameCapturedListener() {
                @Override
                public void onCaptured(byte[] data, long duration) {
                    AppLogger.debug("mAudioFrameCapturedListener: " + duration);
                    if (mFFTFilter != null) {
                        // The filter reads these bytes with the sample rate and channel count
                        // configured in onCreate.
                        mFFTFilter.processPcm(ByteBuffer.wrap(data));
                    }
                }
            };

    /**
     * Shared by live capture and audition playback, so both draw into the same wave view; onStart
     * and onStop attach it to the view model, while record start and stop and onResume and onPause
     * attach it to mFFTFilter.
     */
    FFTFilter.FFTUpdateListener fftUpdateListener =
            new FFTFilter.FFTUpdateListener() {
                @Override
                public void onFFTUpdated(double[] ffts) {
                    mWaveView.updatePoints(ffts);
                }
            };

    static {
        // Registers the class once, when the class loads, before any instance exists.
        ParallaxBackHelper.getInstance().register(AudioArticleActivity.class);
    }

    /**
     * Reads the tips through the application context, because an activity is not yet attached to a
     * context while its constructor runs.
     */
    public AudioArticleActivity() {
        mCenterTips =
                AppGlobals.getAppContext().getResources().getStringArray(R.array.audio_article_tips);
    }

    /**
     * Launches with no tag and no anonymous flag in the intent.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AudioArticleActivity.class);
        context.startActivity(intent);
    }

    public static void start(Context context, HashTagInfo hashTagInfo) {
        start(context, hashTagInfo, false);
    }

    /**
     * Puts the tag and the anonymous flag on the intent as extras before starting the activity.
     */
    public static void start(Context context, HashTagInfo hashTagInfo, boolean supportAnonymous) {
        Intent intent = new Intent(context, AudioArticleActivity.class);
        intent.putExtra("extra_tag_info", hashTagInfo);
        intent.putExtra("extra_support_anonymous", supportAnonymous);
        context.startActivity(intent);
    }

    @Override
    public void onHandleNewIntent(Intent intent) {
        super.onHandleNewIntent(intent);
        AppLogger.debug("onHandleNewIntent...");
        HashTagInfo hashTagInfo = HashTagIntentUtil.getHashTagInfo(intent);
        if (hashTagInfo != null) {
            vm().setHashTagInfo(hashTagInfo);
        }
        boolean supportAnonymous = HashTagIntentUtil.isAnonymousSupported(intent);
        vm().setSupportAnonymous(supportAnonymous);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug("onCreate...");
        StatusBarHelper.setLightMode(this, false);
        GlobalPlayController.getInstance().getPlayModel().pause2();
        initView();
        doBinding();
        vm().addOnAudioFrameCapturedListener(mAudioFrameCapturedListener);
        vm().loadAudioArticleDraftInfo();
        mFFTFilter = new FFTFilter(new Handler());
        mFFTFilter.setPcmConfig(16000, 1);
        mFFTFilter.setMinFrequency(220.0);
        mFFTFilter.setMaxFrequency(16000.0);
    }

    private void initView() {
        mIvClose = findViewById(R.id.close);
        mTvDuration = findViewById(R.id.duration);
        mCountdownView = (CountdownView) findViewById(R.id.countdown_view);
        // When the countdown completes, the overlay is hidden and the view model is told to go on;
        // when it is interrupted, the layout falls back to the has-audio or the empty state.
        mCountdownView.setCountdownOverCallback(
                new CountdownView.OnCountdownOverCallback() {
                    @Override
                    public void onCountdownOver() {
                        handleStopCountdown();
                        vm().onCountdownOver();
                    }

                    @Override
                    public void onCountdownInterrupt() {
                        handleInterruptCountdown();
                    }
                });
        mBtnRecord = (NewRecordProgressButton) findViewById(R.id.btn_record);
        // Gives the progress ring the same cap the recording timer counts against, so a full ring
        // matches the cap.
        mBtnRecord.setMaxDuration(mMaxDuration);
        mAuditionBtn = findViewById(R.id.audition);
        mIvCut = findViewById(R.id.cut);
        mIvDelete = findViewById(R.id.delete);
        mIvConfirm = findViewById(R.id.confirm);
        mDurationContainer = findViewById(R.id.duration_container);
        mWaveView = findViewById(R.id.wave_view);
        // Keeps every bar at least 2 dp tall, so silent frequencies still draw.
        mWaveView.setMinBarHeight(ScreenUtils.dpToPx(2.0F));
        mAuditionContainer = findViewById(R.id.audition_btn_container);
        mRecordActionContainer = findViewById(R.id.record_action_container);
        mTvTips = findViewById(R.id.tips);
        mTvCenterTips1 = findViewById(R.id.center_tips1);
        mTvCenterTips2 = findViewById(R.id.center_tips2);
        mFlashView = findViewById(R.id.flash_view);
        mFlashView.setDuration(1000);
        mCenterTipsContainer = findViewById(R.id.center_tips_container);
        mCenterTipsBg = findViewById(R.id.bg_center_tips);

        DrawableUtils.applyDefaultCornerRadius(mIvDelete);
        DrawableUtils.applyDefaultCornerRadius(mIvConfirm);

        ViewUtils.setDebouncedClickListener(
                mIvDelete,
                v -> {
                    handleDeleteClick();
                });
        // The publish dialog is built once with the view model and reused on later taps.
        ViewUtils.setDebouncedClickListener(
                mIvConfirm,
                v -> {
                    if (mPublishDialog == null) {
                        mPublishDialog = PublishDialogFragment.newInstance(vm());
                    }
                    mPublishDialog.show(getSupportFragmentManager(), "publishDialog");
                });

        // Shows tip 0 in view 1, then pre-increments to 1 and loads tip 1 into view 2, ready for
        // the first fade.
        mTvCenterTips1.animateText(mCenterTips[mCurrentCenterTipsIndex]);
        mTvCenterTips2.animateText(mCenterTips[++mCurrentCenterTipsIndex]);
        // Runs from 1 to 0, but the listeners only read getAnimatedFraction, which always goes
        // from 0 to 1.
        mTipsTextChangeAnimator = ValueAnimator.ofFloat(1, 0);
        mTipsTextChangeAnimator.setDuration(500);
        mTipsTextChangeAnimator.addListener(
                new AnimatorListenerAdapter() {
                    // Reset on every start; a cancel from stopCenterTipsAnim sets it, and the end
                    // callback that Android fires after a cancel then skips the flip, the index
                    // advance and the re-post.
                    boolean cancelled = false;

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        cancelled = false;
                        // Loads the new text into the incoming view. When the flag is true, view 2
                        // fades in; otherwise view 1 does.
                        if (mTripsAnimFlag) {
                            mTvCenterTips2.animateText(mCenterTips[mCurrentCenterTipsIndex]);
                        } else {
                            mTvCenterTips1.animateText(mCenterTips[mCurrentCenterTipsIndex]);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (cancelled) return;
                        mTripsAnimFlag = !mTripsAnimFlag;
                        mCurrentCenterTipsIndex++;
                        mCurrentCenterTipsIndex =
                                mCurrentCenterTipsIndex % mCenterTips.length;
                        // Clears any pending post before scheduling the next fade 3500 ms later,
                        // so only one change is ever queued.
                        mHandler.removeCallbacks(changeTipsTextRunnable);
                        mHandler.postDelayed(changeTipsTextRunnable, 3500);
                    }
                });

        mTipsTextChangeAnimator.addUpdateListener(
                animation -> {
                    // With the flag true and d at 0.25, view 1 sits at alpha 0.75 and view 2 at
                    // 0.25; at d = 1 they have fully swapped.
                    float d = animation.getAnimatedFraction();
                    if (mTripsAnimFlag) {
                        mTvCenterTips1.setAlpha(1 - d);
                        mTvCenterTips2.setAlpha(d);
                    } else {
                        mTvCenterTips1.setAlpha(d);
                        mTvCenterTips2.setAlpha(1 - d);
                    }
                });

        // Pulses the tip background from scale 1 to 1.15 and back over 20 s, repeating without end
        // on both axes.
        mCenterTipsAnimatorSet = new AnimatorSet();
        ObjectAnimator scaleAnimator =
                ObjectAnimator.ofFloat(mCenterTipsBg, View.SCALE_X, 1f, 1.15f, 1f);
        scaleAnimator.setDuration(20 * 1000);
        scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        ObjectAnimator scaleYAnimator =
                ObjectAnimator.ofFloat(mCenterTipsBg, View.SCALE_Y, 1f, 1.15f, 1f);
        scaleYAnimator.setDuration(20 * 1000);
        scaleYAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mCenterTipsAnimatorSet.playTogether(scaleAnimator, scaleYAnimator);

        // The rotation from 0 to 359 degrees does not repeat on its own; it restarts on every
        // repeat of the X scale animator, so a turn lines up with each pulse, and cancelling the
        // set cancels it too.
        ObjectAnimator rotationAnimator =
                ObjectAnimator.ofFloat(mCenterTipsBg, View.ROTATION, 0, 359);
        rotationAnimator.setDuration(20 * 1000);
        scaleAnimator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        rotationAnimator.start();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        super.onAnimationRepeat(animation);
                        rotationAnimator.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        rotationAnimator.cancel();
                    }
                });
        // The flash hint starts 3 s after setup unless the countdown or the recording removes the
        // post first.
        mHandler = new Handler();
        mHandler.postDelayed(showRecordFlashRunnable, 3000);
    }

    /**
     * Counts down only the budget still left under the cap, so the timer ends exactly when the
     * total reaches mMaxDuration. mAudioDuration must already hold the committed length when this
     * is called.
     */
    private void startCountdown() {
        long interval = (long) COUNT_DOWN_INTERVAL;
        long remaining = mMaxDuration - mAudioDuration;
        mCountdownTimer = new CustomCountdownTimer(remaining, interval,
                new CustomCountdownTimer.TimerTickListener() {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // With 50000 ms committed, remaining is 130000; a tick at 100000 ms left
                        // gives 50000 + 30000 = 80000 ms shown.
                        mCurrentDuration = mAudioDuration + (remaining - millisUntilFinished);
                        mTvDuration.setText(TimeFormatUtil.formatTimeEnglish((int) mCurrentDuration));
                        mBtnRecord.update(mCurrentDuration, true);
                    }

                    @Override
                    public void onFinish() {
                        mCurrentDuration = 0;
                    }

                    @Override
                    public void onCancel() {

                    }
                });
        mCountdownTimer.start();
    }

    /**
     * Safe to call repeatedly; clearing the field makes later calls no-ops until a new timer is
     * started.
     */
    private void stopCountdown() {
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
    }

    private void doBinding() {
        ViewUtils.setDebouncedClickListener(
                mIvCut,
                v -> {
                    // Stops audition first. The editor opens only when both the last WAV path and
                    // its recording properties exist; otherwise the tap does nothing.
                    vm().stopPlay();
                    String lastWavFilePath = vm().getLastWavFile();
                    AudioProperties lastRecordAudioProperties = vm().getRecordConfig();
                    if (lastRecordAudioProperties != null
                            && !TextUtils.isEmpty(lastWavFilePath)) {
                        AudioEditDialogFragment dialogFragment =
                                AudioEditDialogFragment.newInstance(
                                        lastWavFilePath,
                                        lastRecordAudioProperties.sampleRate,
                                        lastRecordAudioProperties.channels,
                                        lastRecordAudioProperties.bitsPerSample);
                        dialogFragment.show(getSupportFragmentManager(), "editDialog");
                        // On dismiss, the view model is told about the cut only if the editor
                        // produced a non-empty path to a file that exists.
                        dialogFragment.setOnDismissListener(
                                dialog -> {
                                    String cutFile = ((AudioEditDialogFragment) dialog).getCutFile();
                                    if (!TextUtils.isEmpty(cutFile) && FileUtils.fileExists(cutFile)) {
                                        vm().onWavFileCut(lastWavFilePath, cutFile);
                                    }
                                });
                    }
                });
        ViewUtils.setDebouncedClickListener(mIvClose, v -> vm().onCloseClick());
        // Record and audition taps go straight to the view model by event name; the UI changes
        // only through the events it posts back.
        vm().bindViewEvent("vm_record_click", mBtnRecord, ViewEventWrappers.click);
        vm().bindViewEvent("vm_play_click", mAuditionBtn, ViewEventWrappers.click);
        vm().bindVmEventHandler("vme_finish", event -> finish());
        /* 开始录音倒计时 */
        vm().bindVmEventHandler("vme_show_countdown", event -> handleStartCountdown());
        /* 开始录音 */
        vm().bindVmEventHandler("vme_record_start", event -> {
            // Starts the timer from the committed length, shows the duration and the wave, and
            // feeds live FFT frames into the bars. It also drops the pending flash hint and keeps
            // the screen on while recording.
            startCountdown();
            mAuditionBtn.resetPlayOffset();
            mTvDuration.setVisibility(View.VISIBLE);
            mBtnRecord.startRecording();
            mDurationContainer.setVisibility(View.VISIBLE);
            if (mFFTFilter != null) {
                mFFTFilter.addListener(fftUpdateListener);
            }
            mWaveView.enableBarHeightCoefficient(true);
            mWaveView.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(showRecordFlashRunnable);
            keepScreenOn(true);
        });
        /* 录音结束 */
        vm().bindVmEventHandler("vme_record_stop", event -> {
            // The payload is either a RecordInfo or a Throwable. A completed record means the cap
            // was reached, so the label is pinned to the cap and recording is disabled; otherwise
            // recordInfo.startTime becomes the committed length.
            stopCountdown();
            if (event instanceof RecordInfo) {
                RecordInfo recordInfo = (RecordInfo) event;
                if (recordInfo.completed) {
                    ToastUtil.showShortText("已达最大时长");
                    mAuditionBtn.setMaxDuration(mMaxDuration);
                    mTvDuration.setText(TimeFormatUtil.formatTimeEnglish(mMaxDuration));
                    mBtnRecord.stopRecording();
                    mBtnRecord.setEnableMode(false);
                } else {
                    mAudioDuration = recordInfo.startTime;
                    mAuditionBtn.setMaxDuration(recordInfo.startTime);
                }
                mAuditionContainer.setVisibility(View.VISIBLE);
                mIvCut.setVisibility(View.VISIBLE);
                showRecordActionBtns();
                AppLogger.debug("audio stop , duration: " + recordInfo.startTime + "  " + mTvDuration.getText());
            } else if (event instanceof Throwable) {
                // Errors show a toast chosen by exception type, then fall back to the has-audio
                // layout if the view model still has audio, or to the empty layout otherwise.
                if (event instanceof RecorderStartException) {
                    ToastUtil.showLongText("启动录音失败\n请确认是否有其他应用正在使用录音");
                } else if (event instanceof StorageSpaceException) {
                    ToastUtil.showShortText(((StorageSpaceException) event).getMessage());
                } else {
                    ToastUtil.showShortText("录音发生异常，请重试");
                }
                if (vm().hasAudio()) {
                    mAuditionContainer.setVisibility(View.VISIBLE);
                    mIvCut.setVisibility(View.VISIBLE);
                    showRecordActionBtns();
                } else {
                    showDefaultView();
                }
            }
            // Runs for every stop, whatever the payload: clears the live length, re-shows close,
            // detaches the live FFT feed and lets the screen sleep again.
            mCurrentDuration = 0;
            mIvClose.setVisibility(View.VISIBLE);
            mBtnRecord.stopRecording();
            if (mFFTFilter != null) {
                mFFTFilter.removeListener(fftUpdateListener);
            }
            keepScreenOn(false);
        });
        /* 暂停录音 */
        vm().bindVmEventHandler("vme_record_pause", (VmEventHandler<RecordInfo>) recordInfo -> {
            // Saves recordInfo.startTime as the committed length, so that a later resume's
            // startCountdown continues from it.
            stopCenterTipsAnim();
            mAudioDuration = recordInfo.startTime;
            mAuditionBtn.setMaxDuration(recordInfo.startTime);
            AppLogger.debug("audio pause , duration: " + recordInfo.startTime + "  " + mTvDuration.getText());
            showHasAudioView();
            keepScreenOn(false);
        });
        /* 继续录音 */
        vm().bindVmEventHandler("vme_record_resume", event -> {
            // Hides close while recording and restarts the timer from the length saved on pause.
            mIvClose.setVisibility(View.GONE);
            startCountdown();
            mBtnRecord.resumeRecording();
            mAuditionBtn.resetPlayOffset();
            keepScreenOn(true);
        });
        // Publishing continues without this screen: the dialog is dismissed and the activity
        // finishes at once.
        vm().bindVmEventHandler("vme_publish_start", event -> {
            mBtnRecord.setEnabled(false);
            if (mPublishDialog != null) {
                mPublishDialog.dismiss();
            }
            finish();
        });
        vm().bindVmEventHandler("vme_publish_failure", event -> {
            mBtnRecord.setEnabled(true);
            ToastUtil.showShortText("发布失败");
        });
        // Asks for the permissions in EditPermissions.PERMISSIONS under
        // REQUEST_RECORD_PERMISSIONS_CODE, which onPermissionsGranted checks.
        vm().bindVmEventHandler("vme_request_permissions", event ->
                EasyPermissions.requestPermissions(AudioArticleActivity.this,
                        "需要请求录音和存储权限",
                        REQUEST_RECORD_PERMISSIONS_CODE, EditPermissions.PERMISSIONS));
        vm().bindVmEventHandler("vme_delete_success", event -> showDefaultView());
        // Turns off the bar height coefficient during audition, then starts the play button only
        // if it is not already playing.
        vm().bindVmEventHandler("vme_audition_start", event -> {
            mWaveView.enableBarHeightCoefficient(false);
            if (!mAuditionBtn.isPlaying()) {
                mAuditionBtn.play();
            }
        });
        vm().bindVmEventHandler("vme_audition_stop", event -> {
            if (mAuditionBtn.isPlaying()) {
                mAuditionBtn.pause();
            }
        });
        // Rewinds and stops the play button when the view model reports that playback was taken
        // over.
        vm().bindVmEventHandler("vme_play_on_kicked", event -> {
            if (mAuditionBtn != null) {
                mAuditionBtn.resetPlayOffset();
                mAuditionBtn.stop();
            }
        });

        // A null draft leaves the empty layout untouched. Otherwise the paused state is rebuilt
        // from the draft's length, and recording is disabled if that length already reaches the
        // cap.
        vm().bindVmEventHandler("vme_get_draft", (VmEventHandler<AudioArticleDraftInfo>) audioArticleDraftInfo -> {
            if (audioArticleDraftInfo == null) {
                return;
            }
            mTvDuration.setVisibility(View.VISIBLE);
            mDurationContainer.setVisibility(View.VISIBLE);
            mAudioDuration = audioArticleDraftInfo.data.audioDuration;
            mAuditionContainer.setVisibility(View.VISIBLE);
            mIvClose.setVisibility(View.VISIBLE);
            showRecordActionBtns();
            mBtnRecord.pauseRecording();
            mCurrentDuration = mAudioDuration;
            mTvDuration.setText(TimeFormatUtil.formatTimeEnglish((int) mCurrentDuration));
            mBtnRecord.update(mCurrentDuration, false);
            mTvTips.setVisibility(View.GONE);
            mCenterTipsContainer.setVisibility(View.GONE);
            mIvCut.setVisibility(View.VISIBLE);
            mAuditionBtn.setMaxDuration(audioArticleDraftInfo.data.audioDuration);
            if (vm().isReachMaxDuration()) {
                mBtnRecord.setEnableMode(false);
                mHandler.removeCallbacks(showRecordFlashRunnable);
            } else {
                mBtnRecord.setEnableMode(true);
            }

            // Flattens the wave with 120 zero bars, so a restored draft shows an idle spectrum
            // rather than stale values.
            double[] ffts = new double[120];
            Arrays.fill(ffts, 0);
            mWaveView.updatePoints(ffts);

            mWaveView.setVisibility(View.VISIBLE);

        });

        // Adopts the edited length as both committed and shown, re-enables recording and rewinds
        // audition to the new range.
        vm().bindVmEventHandler("vme_cut_audio_result", (VmEventHandler<AudioArticleDraftInfo>) audioArticleDraftInfo -> {
            if (audioArticleDraftInfo == null) {
                return;
            }
            mAudioDuration = audioArticleDraftInfo.data.audioDuration;
            mCurrentDuration = mAudioDuration;
            mTvDuration.setText(TimeFormatUtil.formatTimeEnglish((int) mCurrentDuration));
            mBtnRecord.pauseRecording();
            mBtnRecord.setEnableMode(true);
            mAuditionBtn.setMaxDuration(mAudioDuration);
            mAuditionBtn.resetPlayOffset();
        });

        vm().bindVmEventHandler("vme_record_reach_max_duration",
                object -> ToastUtil.showShortText("已达最大录音时长"));
        // The payload is cast to Double and applied as the bar height coefficient; a null value or
        // a missing wave view is ignored.
        vm().bindVmEventHandler("vme_update_volume_coefficient", new VmEventHandler() {
            @Override
            public void onEvent(Object t) {
                updateCoefficient((Double) t);
            }

            public void updateCoefficient(Double coefficient) {
                if (mWaveView == null || coefficient == null) {
                    return;
                }
                AppLogger.debug("------setBarHeightCoefficient: " + coefficient);
                mWaveView.setBarHeightCoefficient(coefficient);
            }
        });

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_audio_article;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    /**
     * Declared below initView, but field initializers run during construction, so it is already
     * set when initView posts it.
     */
    private Runnable showRecordFlashRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (mFlashView != null) {
                        mFlashView.start();
                    }
                }
            };

    /**
     * Returns to the empty state: both lengths are reset to 0, the audition range is set to 0, the
     * action buttons are hidden and the center tips start again.
     */
    private void showDefaultView() {
        mTvDuration.setVisibility(View.GONE);
        mAuditionContainer.setVisibility(View.GONE);
        mIvCut.setVisibility(View.GONE);
        mBtnRecord.reset();
        mBtnRecord.setEnableMode(true);
        hideRecordActionBtns();
        mCurrentDuration = 0;
        mAudioDuration = 0;
        mDurationContainer.setVisibility(View.GONE);
        mTvTips.setVisibility(View.VISIBLE);
        mWaveView.setVisibility(View.GONE);
        mAuditionBtn.resetPlayOffset();
        mAuditionBtn.setMaxDuration(0);
        mIvClose.setVisibility(View.VISIBLE);
        mCenterTipsContainer.setVisibility(View.VISIBLE);
        startCenterTipsAnim();
    }

    /**
     * Stops the timer and shows the paused controls, so the user can audition, cut, delete,
     * publish or resume.
     */
    private void showHasAudioView() {
        stopCountdown();
        mAuditionContainer.setVisibility(View.VISIBLE);
        mIvClose.setVisibility(View.VISIBLE);
        mIvCut.setVisibility(View.VISIBLE);
        showRecordActionBtns();
        mBtnRecord.pauseRecording();
    }

    /** 开始录音倒计时 */
    private void handleStartCountdown() {
        // Hides every control except the countdown and stops the flash and center tips, leaving
        // only the countdown overlay.
        mAuditionContainer.setVisibility(View.GONE);
        mIvClose.setVisibility(View.GONE);
        mIvCut.setVisibility(View.GONE);
        hideRecordActionBtns();
        mTvTips.setVisibility(View.GONE);
        mCountdownView.setVisibility(View.VISIBLE);
        mCountdownView.startCountDown();
        mFlashView.stop();
        mHandler.removeCallbacks(showRecordFlashRunnable);
        mTvTips.setVisibility(View.GONE);
        mCenterTipsContainer.setVisibility(View.GONE);
        stopCenterTipsAnim();
    }

    /** 录音倒计时结束 */
    private void handleStopCountdown() {
        // Only hides the overlay; the next layout comes from the view model's record-start event.
        mCountdownView.setVisibility(View.GONE);
    }

    /** 录音倒计时中断 */
    private void handleInterruptCountdown() {
        // Chooses the layout from whether the view model holds audio, then hides the overlay.
        if (vm().hasAudio()) {
            showHasAudioView();
        } else {
            showDefaultView();
        }
        mCountdownView.setVisibility(View.GONE);
    }

    /**
     * The confirmation dialog is built once and shown only when not already visible; confirming
     * calls onDeleteClick, whose success arrives as "vme_delete_success".
     */
    private void handleDeleteClick() {
        if (mDeleteDialog == null) {
            mDeleteDialog =
                    DialogUtils.createBuilder(this)
                            .setMessage("确认删除？")
                            .setCancelable(true)
                            .setPositiveButton("删除", (dialog, which) -> vm().onDeleteClick())
                            .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                            .create();
        }
        if (!mDeleteDialog.isShowing()) {
            mDeleteDialog.show();
        }
    }

    /**
     * Cancels any running slide before replaying it. The set is built once, sliding delete 108 dp
     * left and confirm 108 dp right, with both alphas following the delete animator's fraction.
     * Both buttons are enabled in onAnimationEnd.
     */
    private void showRecordActionBtns() {
        cancelAnimator(mShowRecordActionBtnAnimatorSet);
        int distance = -ScreenUtils.dpToPx(108.0F);
        if (mShowRecordActionBtnAnimatorSet == null) {
            mShowRecordActionBtnAnimatorSet = new AnimatorSet();
            ObjectAnimator objectAnimator =
                    ObjectAnimator.ofFloat(mIvDelete, View.TRANSLATION_X, 0, distance);
            objectAnimator.addUpdateListener(animation -> {
                mIvDelete.setAlpha(animation.getAnimatedFraction());
                mIvConfirm.setAlpha(animation.getAnimatedFraction());
            });
            ObjectAnimator objectAnimator1 =
                    ObjectAnimator.ofFloat(mIvConfirm, View.TRANSLATION_X, 0, -distance);
            mShowRecordActionBtnAnimatorSet.playTogether(objectAnimator, objectAnimator1);
            mShowRecordActionBtnAnimatorSet.setDuration(200);
            mShowRecordActionBtnAnimatorSet.addListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mIvDelete.setEnabled(true);
                            mIvConfirm.setEnabled(true);
                        }
                    });
        }
        mShowRecordActionBtnAnimatorSet.start();
        mIvDelete.setVisibility(View.VISIBLE);
        mIvConfirm.setVisibility(View.VISIBLE);
    }

    /**
     * The cancel must come before setEnabled(false), because cancelling the set also fires its end
     * callback, which enables both buttons.
     */
    private void hideRecordActionBtns() {
        cancelAnimator(mShowRecordActionBtnAnimatorSet);
        mIvDelete.setVisibility(View.GONE);
        mIvConfirm.setVisibility(View.GONE);
        mIvDelete.setAlpha(0);
        mIvConfirm.setAlpha(0);
        mIvDelete.setTranslationX(0);
        mIvConfirm.setTranslationX(0);
        mIvDelete.setEnabled(false);
        mIvConfirm.setEnabled(false);
    }

    /**
     * Accepts null, so the first call runs before the set is built without failing.
     */
    private void cancelAnimator(Animator animator) {
        if (animator == null) {
            return;
        }
        animator.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFFTFilter != null) {
            mFFTFilter.addListener(fftUpdateListener);
        }
        startCenterTipsAnim();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCountdownView.isCountDown()) {
            mCountdownView.stopCountdown();
        }

        if (mFFTFilter != null) {
            mFFTFilter.removeListener(fftUpdateListener);
        }

        stopCenterTipsAnim();
        mFlashView.stop();
    }

    /**
     * Starts the background pulse only if it is not already running, and schedules the first tip
     * change 3500 ms later, replacing any pending one.
     */
    private void startCenterTipsAnim() {
        if (mCenterTipsAnimatorSet != null && !mCenterTipsAnimatorSet.isRunning()) {
            mCenterTipsAnimatorSet.start();
        }
        mHandler.removeCallbacks(changeTipsTextRunnable);
        mHandler.postDelayed(changeTipsTextRunnable, 3500);
    }

    /**
     * Cancels the pulse, any fade in progress and the queued tip change; the fade's cancel flag
     * keeps it from rescheduling itself.
     */
    private void stopCenterTipsAnim() {
        if (mCenterTipsAnimatorSet != null) {
            mCenterTipsAnimatorSet.cancel();
        }
        if (mTipsTextChangeAnimator != null) {
            mTipsTextChangeAnimator.cancel();
        }
        mHandler.removeCallbacks(changeTipsTextRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        vm().addAuditionFftUpdateListener(fftUpdateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        vm().removeAuditionFftUpdateListener(fftUpdateListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(showRecordFlashRunnable);
        stopCountdown();
        vm().removeOnAudioFrameCapturedListener(mAudioFrameCapturedListener);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        AppLogger.debug("onPermissionsGranted");
        if (requestCode == REQUEST_RECORD_PERMISSIONS_CODE
                && perms.contains("android.permission.RECORD_AUDIO")
                && perms.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            vm().onPermissionsGranted();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        ToastUtil.showShortText("权限被拒绝，请在设置里打开相关权限");
    }

    @Override
    public void onBackPressed() {
        vm().onCloseClick();
    }
}
