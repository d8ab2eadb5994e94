/*
 * Draws a small play/pause button with a faint full ring and a bright arc that shows playback
 * progress. Progress runs on a CustomCountDownTimer given a 16 ms interval: play and resume start
 * it for the time still left, pause and stop cancel it, and its callbacks turn the remaining time
 * back into mCurrentDuration and redraw. The state picks the icon, and mCurrentDuration carries
 * the position across pause and resume.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.util.CustomCountDownTimer;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;

public class PlayButton extends View {
    /**
     * Playback length in ms that fills the whole ring.
     */
    private static final int DEFAULT_MAX_DURATION = 6000;
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_PAUSE = 2;
    private static final int STATE_RESUME = 3;
    private static final int STATE_STOP = 4;

    /**
     * Tick interval in ms passed to the timer, roughly one frame at 60 fps.
     */
    private static final int COUNT_DOWN_INTERVAL = 16;

    private long mMaxDuration = DEFAULT_MAX_DURATION;

    private Context mContext;

    private RectF mProgressRect;

    private CustomCountDownTimer mCountDownTimer;

    /**
     * Elapsed playback in ms; kept across pause so resume continues from it, and cleared when
     * playback finishes.
     */
    private long mCurrentDuration;

    private Drawable mPlayDrawable;
    private Drawable mPauseDrawable;

    private Paint mProgressPaint;
    private int mProgressStrokeWidth = ScreenUtils.dpToPx(1.5f);

    private int mState = STATE_DEFAULT;

    public PlayButton(Context context) {
        this(context, null);
    }

    public PlayButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        mProgressRect = new RectF();

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressStrokeWidth);
        mProgressPaint.setColor(0xffffffff);

        mPlayDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_play);
        mPlayDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mPauseDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_pause);
        mPauseDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateIconSize();
        updateProgressRect();
    }

    private void updateIconSize() {
        // Centres a 16 dp square; e.g. a 48 px view where 16 dp is 32 px gives 8 px on each side
        // and bounds from 8 to 40.
        int padding = (getWidth() - ScreenUtils.dpToPx(16f)) / 2;
        int verticalPadding = (getHeight() - ScreenUtils.dpToPx(16f)) / 2;
        mPlayDrawable.setBounds(padding, verticalPadding, getWidth() - padding, getHeight() - verticalPadding);
        mPauseDrawable.setBounds(padding, verticalPadding, getWidth() - padding, getHeight() - verticalPadding);
    }

    private void updateProgressRect() {
        float halfStroke = mProgressStrokeWidth / 2f;
        mProgressRect.set(halfStroke, halfStroke, getWidth() - halfStroke, getHeight() - halfStroke);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIcon(canvas);
        drawProgress(canvas);
    }

    private void drawIcon(Canvas canvas) {
        // Pause icon while playing or resumed; play icon in the idle, paused and stopped states.
        if (isPlaying()) {
            mPauseDrawable.draw(canvas);
        } else {
            mPlayDrawable.draw(canvas);
        }
    }

    private boolean isPlaying() {
        return mState == STATE_PLAY || mState == STATE_RESUME;
    }

    private void drawProgress(Canvas canvas) {
        // Alpha is set on every draw because one paint draws the faint track and then the opaque
        // arc.
        mProgressPaint.setAlpha(0x33);
        canvas.drawArc(mProgressRect, -90F, 360F, false, mProgressPaint);

        // At 0 only the track is drawn; e.g. 1500 of 6000 ms gives a 90-degree arc from twelve
        // o'clock.
        if(mCurrentDuration != 0) {
            mProgressPaint.setAlpha(0xff);
            float angle = mCurrentDuration * 360f / mMaxDuration;
            canvas.drawArc(mProgressRect, -90f, angle, false, mProgressPaint);
        }
    }

    private void startCountDownTimer() {
        // Cancels any earlier timer first so two timers never update the same progress.
        cancelAuditionCountDownTimer();
        // With a zero max no timer starts and progress stays where it is.
        if(mMaxDuration == 0) {
            return;
        }
        // Runs only for the time left, so a start after pause, resume or updateDuration continues
        // from mCurrentDuration; e.g. 6000 max with 2000 done starts a 4000 ms timer, and a tick
        // with 1000 ms left sets 5000.
        mCountDownTimer = new CustomCountDownTimer(mMaxDuration - mCurrentDuration, COUNT_DOWN_INTERVAL, new CustomCountDownTimer.TimerTickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                mCurrentDuration = mMaxDuration - millisUntilFinished;
                invalidate();
            }

            @Override
            public void onFinish() {
                // Finishing returns to the play icon with an empty arc.
                mState = STATE_STOP;
                mCurrentDuration = 0;
                invalidate();
            }

            @Override
            public void onCancel() {
                // stop sets STATE_STOP before cancelling, so a cancel reported in that state
                // clears the arc, while one reported after pause leaves the position shown.
                if(mState == STATE_STOP) {
                    mCurrentDuration = 0;
                    invalidate();
                }
            }
        });
        mCountDownTimer.extendTime(-80L);
        mCountDownTimer.start();
    }

    private void cancelAuditionCountDownTimer() {
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    public void setMaxDuration(long ms) {
        mMaxDuration = ms;
        invalidate();
    }

    public void play() {
        // Does not clear mCurrentDuration; call resetPlayOffset first to play from the start.
        mState = STATE_PLAY;
        startCountDownTimer();
    }

    public void pause() {
        mState = STATE_PAUSE;
        cancelAuditionCountDownTimer();
    }

    public void resume() {
        mState = STATE_RESUME;
        startCountDownTimer();
    }

    public void stop() {
        mState = STATE_STOP;
        cancelAuditionCountDownTimer();
    }

    /**
     * Stores the position without redrawing; the next timer start counts from it.
     */
    public void updateDuration(long currentDuration) {
        mCurrentDuration = currentDuration;
    }

    public void resetPlayOffset() {
        mCurrentDuration = 0;
    }
}
