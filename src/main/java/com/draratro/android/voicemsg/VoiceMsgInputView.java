/*
 * Recording panel with a record/play button between delete and send buttons, an elapsed/limit time
 * label and two volume wave views. The owning fragment drives it through startRecord, stopRecord,
 * startPlay, stopPlay and resetViews, and feeds in volume with setVolumeLevel. While recording, a
 * countdown that ticks every 60 ms derives the elapsed time from the limit and updates the label
 * and the button's progress, turning them red in the last 5 seconds. During playback a one-second
 * countdown over the recorded length updates the label, and the limit label shows the recorded
 * length until playback ends or is cancelled.
 */
package com.draratro.android.voicemsg;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.TimeFormatUtil;
import com.draratro.android.R;
import com.draratro.android.utils.CustomCountdownTimer;
import com.draratro.android.widget.NewRecordProgressButton;
import com.draratro.android.widget.SimpleColumnarWaveformView;

public class VoiceMsgInputView extends LinearLayout {

    /**
     * Recording tick interval in ms, which gives about 16 progress updates per second.
     */
    private static final int COUNT_DOWN_INTERVAL = 60;

    /**
     * Playback tick interval in ms, so the playback label changes once a second.
     */
    private static final int AUDITION_COUNT_DOWN_INTERVAL = 1000;

    private ImageView mBtnDelete;

    private ImageView mBtnSend;

    private NewRecordProgressButton mBtnRecord;

    private TextView mTvDuration,mTvDurationDivider;

    private TextView mTvMaxDuration;

    private TextView mTvTips;

    private View mLayoutRecordDuration;

    /**
     * mDuration is the latest elapsed recording time in ms, capped at mMaxDuration, and it also
     * sets the playback countdown length; mMaxDuration is the recording limit in ms.
     */
    private long mDuration,mMaxDuration;

    private SimpleColumnarWaveformView mLeftWaveView;

    private SimpleColumnarWaveformView mRightWaveView;

    private ObjectAnimator mShowDeleteAnimator;

    private ObjectAnimator mShowConfirmAnimator;

    /**
     * Set to null after it is cancelled, so stopRecordCountdown can run more than once.
     */
    private CustomCountdownTimer mRecordCountDownTimer;

    /**
     * Set to null by cancelAuditionCountDownTimer only; a countdown that runs to the end keeps its
     * reference.
     */
    private CustomCountdownTimer mAuditionCountDownTimer;

    public VoiceMsgInputView(Context context) {
        this(context, null);
    }

    public VoiceMsgInputView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initData has to run before initView, because initView passes mMaxDuration to the button and
     * to the limit label.
     */
    public VoiceMsgInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
        initView();
    }

    private void initData(){
        // Default limit of 60000 ms. setMaxDuration can change it.
        mMaxDuration = 60000L;
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_voice_msg, this, true);
        mBtnDelete = findViewById(R.id.delete);
        mBtnSend = findViewById(R.id.send);
        mBtnRecord = findViewById(R.id.record_btn);
        mBtnRecord.setMaxDuration(mMaxDuration);
        mTvDuration = findViewById(R.id.duration);
        mTvMaxDuration = findViewById(R.id.max_duration);
        mTvDurationDivider = findViewById(R.id.duration_divider);
        mLayoutRecordDuration = findViewById(R.id.layout_record_duration);
        mTvTips = findViewById(R.id.tips);

        mLeftWaveView = findViewById(R.id.wave_view_left);
        mRightWaveView = findViewById(R.id.wave_view_right);
        // The limit label shows the maximum length, and the elapsed label starts at zero.
        mTvMaxDuration.setText(TimeFormatUtil.formatSeconds(mMaxDuration));
        mTvDuration.setText(TimeFormatUtil.formatSeconds(0L));
        DrawableUtils.applyDefaultCornerRadius(mBtnDelete);
        DrawableUtils.applyDefaultCornerRadius(mBtnSend);
    }

    public ImageView getDeleteBtn(){
        return mBtnDelete;
    }

    public NewRecordProgressButton getRecordBtn(){
        return mBtnRecord;
    }

    public ImageView getSendBtn(){
        return mBtnSend;
    }

    public TextView getDurationTv() {
        return mTvDuration;
    }

    /**
     * The recording countdown reads the limit when it starts, so a new limit takes full effect
     * from the next recording.
     */
    public void setMaxDuration(long maxDuration) {
        this.mMaxDuration = maxDuration;
        mTvMaxDuration.setText(TimeFormatUtil.formatSeconds(mMaxDuration));
        mBtnRecord.setMaxDuration(mMaxDuration);
    }

    /**
     * Returns to the initial layout, where only the tips and the record button are shown and the
     * elapsed label reads zero seconds.
     */
    public void resetViews(){
        mBtnDelete.setVisibility(GONE);
        mBtnSend.setVisibility(GONE);
        mTvDuration.setText(String.format(getContext().getString(R.string.common_second_with_label), 0));
        mBtnRecord.stopPlaying();
        mLayoutRecordDuration.setVisibility(GONE);
        mBtnRecord.reset();
        mTvTips.setVisibility(VISIBLE);
        mLeftWaveView.setVisibility(GONE);
        mRightWaveView.setVisibility(GONE);
    }

    /**
     * Switches to the recording layout and starts the elapsed-time countdown; delete and send stay
     * hidden until stopRecord.
     */
    public void startRecord(){
        mBtnRecord.startRecording();
        mBtnDelete.setVisibility(GONE);
        mBtnSend.setVisibility(GONE);
        mTvTips.setVisibility(GONE);
        mLayoutRecordDuration.setVisibility(VISIBLE);
        mLeftWaveView.setVisibility(VISIBLE);
        mRightWaveView.setVisibility(VISIBLE);
        startRecordCountdown();
    }

    /**
     * Switches to the review layout: the button becomes ready to play, delete and send slide out,
     * the waves are hidden, and the countdown is cancelled so mDuration keeps its last tick.
     */
    public void stopRecord(){
        mBtnDelete.setVisibility(VISIBLE);
        mBtnSend.setVisibility(VISIBLE);
        mBtnRecord.stopRecording();
        mBtnRecord.preparePlaying();
        mLeftWaveView.setVisibility(GONE);
        mRightWaveView.setVisibility(GONE);
        mTvTips.setVisibility(GONE);
        mLayoutRecordDuration.setVisibility(VISIBLE);
        startShowDeleteAnimator();
        startShowConfirmAnimator();
        stopRecordCountdown();
    }

    /**
     * Passes the value straight to the button without touching the label or mDuration, unlike the
     * single-argument overload.
     */
    public void updateDuration(long duration,boolean finished){
        mBtnRecord.update(duration,finished);
    }

    public void startPlay(){
        mBtnRecord.startPlaying();
        startAuditionCountDownTimer();
        resetDurationTextColor();
    }

    /**
     * The button is stopped only when it is in play status, but the playback countdown is
     * cancelled either way.
     */
    public void stopPlay(){
        if(mBtnRecord.isInPlayStatus()){
            mBtnRecord.stopPlaying();
        }
        cancelAuditionCountDownTimer();
    }

    /**
     * Slides the delete button 108 dp to the left over 200 ms while its alpha follows the animated
     * fraction from 0 to 1. The animator is built on the first call and reused after that.
     */
    private void startShowDeleteAnimator() {
        cancelAnimator(mShowDeleteAnimator);
        mBtnDelete.setVisibility(View.VISIBLE);
        if (mShowDeleteAnimator == null) {
            mShowDeleteAnimator =
                ObjectAnimator.ofFloat(mBtnDelete, View.TRANSLATION_X, 0,-ScreenUtils.dpToPx(108.0F));
            mShowDeleteAnimator.setDuration(200);
        }
        mShowDeleteAnimator.addUpdateListener(animation ->
            mBtnDelete.setAlpha(animation.getAnimatedFraction()));
        mShowDeleteAnimator.start();
    }

    /**
     * Mirror of the delete animation: the send button slides 108 dp to the right while fading in.
     */
    private void startShowConfirmAnimator() {
        cancelAnimator(mShowConfirmAnimator);
        mBtnSend.setVisibility(View.VISIBLE);
        if (mShowConfirmAnimator == null) {
            mShowConfirmAnimator =
                ObjectAnimator.ofFloat(mBtnSend, View.TRANSLATION_X, 0,ScreenUtils.dpToPx(108.0F));
            mShowConfirmAnimator.setDuration(200);
        }
        mShowConfirmAnimator.addUpdateListener(animation ->
            mBtnSend.setAlpha(animation.getAnimatedFraction()));
        mShowConfirmAnimator.start();
    }

    /**
     * Needs the null check because the animators are created only on first use.
     */
    private void cancelAnimator(Animator animator) {
        if (animator == null) {
            return;
        }
        animator.cancel();
    }

    private void resetDurationTextColor(){
        mTvDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.default_gray70));
        mTvMaxDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.default_gray70));
        mTvDurationDivider.setTextColor(ContextCompat.getColor(getContext(), R.color.default_gray70));
    }

    /**
     * The countdown runs for the limit, so the elapsed time is the limit minus the time remaining;
     * with a 60000 ms limit and 45000 ms left, 15000 ms have passed.
     */
    private void startRecordCountdown(){
        mRecordCountDownTimer = new CustomCountdownTimer(mMaxDuration,
                COUNT_DOWN_INTERVAL, new CustomCountdownTimer.TimerTickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                // 计算下已经使用的时间
                mDuration = mMaxDuration - millisUntilFinished;
                // Caps the elapsed time in case millisUntilFinished ever drops below zero.
                if (mDuration > mMaxDuration) {
                    mDuration = mMaxDuration;
                }
                updateDuration(mDuration);

            }

            // Reaching the end leaves the panel unchanged; the fragment's stop events switch it
            // out of the recording layout.
            @Override
            public void onFinish() {

            }

            @Override
            public void onCancel() {

            }
        });
        mRecordCountDownTimer.start();
    }

    private void stopRecordCountdown(){
        if(mRecordCountDownTimer != null){
            mRecordCountDownTimer.cancel();
            mRecordCountDownTimer = null;
        }
    }

    /**
     * Sets the label and the button for an elapsed time in ms. With 5000 ms or less left, such as
     * 56000 of a 60000 limit, the three labels turn red and the button gets true; before that they
     * stay gray70. At or past the limit the value is clamped to the limit and shown in gray.
     */
    public void updateDuration(long duration){
        mDuration = duration;
        // 录制
        if (mDuration < mMaxDuration) {
            mTvDuration.setText(TimeFormatUtil.formatSeconds(mDuration));
            // 接近最大时长时，修改提示样式
            if (mMaxDuration - mDuration <= 5 * 1000) {
                mTvDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.themecolor_red));
                mTvMaxDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.themecolor_red));
                mTvDurationDivider.setTextColor(ContextCompat.getColor(getContext(), R.color.themecolor_red));
                // 红色状态
                mBtnRecord.update(mDuration,true);
            } else {
                // 普通状态
                resetDurationTextColor();
                mBtnRecord.update(mDuration,false);
            }
        } else {
            // 大于等于限制的最长时长
            mDuration = mMaxDuration;
            mTvDuration.setText(TimeFormatUtil.formatSeconds(mDuration));
            resetDurationTextColor();
            mBtnRecord.update(mDuration,false);
        }
    }

    /**
     * Does nothing when nothing has been recorded (mDuration 0). Otherwise the limit label shows
     * the recorded length and the elapsed label counts up; with 12000 ms recorded and 7000 ms
     * left, it shows 5000 ms.
     */
    public void startAuditionCountDownTimer() {
        if(mDuration == 0){
            return;
        }
        mTvMaxDuration.setText(TimeFormatUtil.formatSeconds(mDuration));
        mAuditionCountDownTimer = new CustomCountdownTimer(mDuration,
                AUDITION_COUNT_DOWN_INTERVAL, new CustomCountdownTimer.TimerTickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                // 计算下已经使用的时间
                long usedTime = mDuration - millisUntilFinished;
                mTvDuration.setText(TimeFormatUtil.formatSeconds(usedTime));
            }

            @Override
            public void onFinish() {
                mTvDuration.setText(TimeFormatUtil.formatSeconds(mDuration));
                mTvMaxDuration.setText(TimeFormatUtil.formatSeconds(mMaxDuration));
            }

            @Override
            public void onCancel() {
                mTvDuration.setText(TimeFormatUtil.formatSeconds(mDuration));
                mTvMaxDuration.setText(TimeFormatUtil.formatSeconds(mMaxDuration));
            }
        });
        mAuditionCountDownTimer.start();
    }

    public void cancelAuditionCountDownTimer() {
        if(mAuditionCountDownTimer != null){
            mAuditionCountDownTimer.cancel();
            mAuditionCountDownTimer = null;
        }
    }

    /**
     * Squares the level so that quiet input shrinks more than loud input; 0.5 becomes 0.25, while
     * 1.0 stays 1.0.
     */
    public void setVolumeLevel(Double volumeLevel) {
        if (mLeftWaveView != null) {
            mLeftWaveView.setVolumeLevel((float) (volumeLevel * volumeLevel));
        }
        if (mRightWaveView != null) {
            mRightWaveView.setVolumeLevel((float) (volumeLevel * volumeLevel));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    @Override
    public void setBackground(Drawable background) {
        View container = findViewById(R.id.layout_container);
        if (container == null) {
            super.setBackground(background);
            return;
        }
        container.setBackground(background);
    }
}
