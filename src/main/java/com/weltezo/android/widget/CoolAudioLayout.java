/*
 * Lays out an audio message bubble inside a rounded frame: a progress bar, a duration label, a
 * text label and a Lottie playback animation, inflated from one merge layout. The constructor
 * reads min width, the progress flag and duration limits from styled attributes before init
 * inflates the children, so init relies on mEnableProgress already being set. Callers push
 * duration, playback state and progress in, and each reaches the progress bar only while progress
 * is enabled. While the text label is not visible, onMeasure widens the bubble in proportion to
 * the audio length, which is why setting the duration requests a new layout.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.weltezo.android.AppStyleables;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.widget.audio.AudioProgressBar;
import com.weltezo.android.widget.lottie.LottieStateListener;
import com.weltezo.android.widget.round.RoundFrameLayout;
import com.draratro.android.R;

public class CoolAudioLayout extends RoundFrameLayout {

    public static final String LOTTIE_ASSET_NAME = "play_anim.json";

    private AudioProgressBar mProgressBar;

    private TextView mDurationTextView;
    private TextView mAudioTextView;

    private LottieAnimationView mPlayingAnimationView;

    private int mMinWidth = ScreenUtils.dpToPx(100F);
    /**
     * Subtracted from the available width before 5/6 of it is taken as the widest bubble.
     */
    private static final int MAX_WIDTH_DIFF = ScreenUtils.dpToPx(32F);

    /**
     * Durations at or below the minimum get mMinWidth and durations are capped at the maximum;
     * both can be overridden by attributes, floored at 0.
     */
    private int mMinAudioDurationInSec = MIN_DURATION_IN_SEC;
    private int mMaxAudioDurationInSec = MAX_DURATION_IN_SEC;
    private long mAudioDurationInMills;
    private static final int MAX_DURATION_IN_SEC = 2 * 60;
    private static final int MIN_DURATION_IN_SEC = 6;


    private boolean mEnableProgress = true;

    public CoolAudioLayout(Context context) {
        this(context, null);
    }

    public CoolAudioLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoolAudioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    AppStyleables.Styleable.AudioLayout);
            //最小宽度
            mMinWidth = typedArray.getDimensionPixelSize(3,
                    ScreenUtils.dpToPx(100F));
            //是否允许进度条
            mEnableProgress = typedArray.getBoolean(0,
                    true);
            //最小时间
            mMinAudioDurationInSec =
                    Math.max(0, typedArray.getInt(2,
                            MIN_DURATION_IN_SEC));
            //最大时间
            mMaxAudioDurationInSec =
                    Math.max(0, typedArray.getInt(1,
                            MAX_DURATION_IN_SEC));

            typedArray.recycle();
        }
        init(context);
    }

    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.audio_item_merge, this, true);
        mProgressBar = findViewById(R.id.pb_audio);
        mDurationTextView = findViewById(R.id.tv_audio_play_duration);
        mAudioTextView = findViewById(R.id.tv_audio_text);
        mPlayingAnimationView = findViewById(R.id.iv_audio_animate);
        // GONE removes it from layout, and the setters below also skip it.
        if (!mEnableProgress) {
            mProgressBar.setVisibility(GONE);
        }
    }

    public void setAudioDurationInMills(long durationInMills) {
        mAudioDurationInMills = durationInMills;
        if (mEnableProgress) {
            mProgressBar.setDurationInMills(durationInMills);
        }
        mDurationTextView.setText(TimeFormatUtil.formatSeconds(durationInMills));
        // The duration drives the width computed in onMeasure, so a new measure pass is needed.
        requestLayout();
    }

    public void setState(int state) {
        if (mEnableProgress) {
            mProgressBar.setState(state);
        }
        // Playback state always reaches the animation, even when progress is disabled.
        LottieStateListener.applyState(mPlayingAnimationView, state);
    }


    public void setProgress(float progress) {
        if (mEnableProgress) {
            mProgressBar.setProgress(progress);
        }
    }

    /**
     * 获取进度条
     */
    public AudioProgressBar getProgressBar() {
        return mProgressBar;
    }


    /**
     * 获取是否允许进度条
     */
    public boolean isProgressBarEnabled() {
        return mEnableProgress;
    }

    /**
     * 获取时间的TextView
     */
    public TextView getDurationTextView() {
        return mDurationTextView;
    }

    /**
     * 显示文字的TextView
     */
    public TextView getAudioTextView() {
        return mAudioTextView;
    }

    public LottieAnimationView getPlayingAnimationView() {
        return mPlayingAnimationView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With text shown the bubble measures normally and the duration plays no part in its
        // width.
        if (mAudioTextView.getVisibility() == View.VISIBLE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Example with 1080 px available, MAX_WIDTH_DIFF of 96 px and mMinWidth of 300 px:
        // maxWidth = 984 × 5 / 6 = 820.
        int maxWidth = (int) ((screenWidth - MAX_WIDTH_DIFF) * 5F / 6);
        // If maxWidth does not exceed mMinWidth, or anything below throws, the full available size
        // is kept.
        int newWidthMeasure = screenWidth;
        if (maxWidth > mMinWidth) {
            try {
                // Whole seconds, capped at the maximum duration.
                long limitedDuration =
                        Math.min(mMaxAudioDurationInSec, mAudioDurationInMills / 1000);
                if (limitedDuration <= mMinAudioDurationInSec) {
                    newWidthMeasure = mMinWidth;
                } else {
                    // Integer pixels per second above the minimum: with the default 6 and 120 s
                    // limits, (820 - 300) / 114 = 4, so 30 s gives 300 + 4 × 24 = 396 px and
                    // anything from 120 s up gives 756 px.
                    int secondWidth =
                            (maxWidth - mMinWidth) / (mMaxAudioDurationInSec - mMinAudioDurationInSec);
                    newWidthMeasure =
                            mMinWidth + secondWidth * (int) (limitedDuration - mMinAudioDurationInSec);
                }
            } catch (Throwable error) {
                //无需处理
            }
        }
        // Only the size is replaced; the parent's measure mode is kept.
        int newWidthSpec = MeasureSpec.makeMeasureSpec(newWidthMeasure, MeasureSpec.getMode(
                widthMeasureSpec));
        super.onMeasure(newWidthSpec, heightMeasureSpec);
    }


    public void setTintColor(int color) {
        SimpleColorFilter effect = new SimpleColorFilter(color);
        // The "**" key path matches every layer, so the colour filter tints the whole animation.
        KeyPath keyPath = new KeyPath("**");
        LottieValueCallback<ColorFilter> callback = new LottieValueCallback<>(effect);
        mPlayingAnimationView.addValueCallback(keyPath, LottieProperty.COLOR_FILTER, callback);
    }

}
