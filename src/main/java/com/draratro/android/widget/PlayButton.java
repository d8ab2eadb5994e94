/*
 * Draws a circular play/pause control: a centered 16dp icon with a progress ring around it. The
 * ring is a faint full circle plus a bright arc whose sweep is elapsed time over maximum time.
 * play and resume start a countdown timer for the remaining time, which ticks every 16 ms, updates
 * the elapsed time and redraws. pause and stop cancel that timer. A finished countdown sets the
 * state to STOP and clears the elapsed time. updateDuration and resetPlayOffset change the elapsed
 * time without redrawing.
 */
package com.draratro.android.widget;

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

import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.utils.CustomCountdownTimer;

/**
 * 播放按钮
 */
public class PlayButton extends View {

    /**
     * A 16 ms tick gives about 60 redraws per second while the timer runs.
     */
    private static final int     COUNT_DOWN_INTERVAL   = 16;
    /**
     * 1000 * 60 * 3 = 180000 ms.
     */
    private static final long    DEFAULT_MAX_DURATION  = 1000 * 60 * 3; // 3 min
    /**
     * isPlaying is true only for STATE_PLAY and STATE_RESUME; the other states draw the play icon.
     */
    private static final int     STATE_DEFAULT         = 0;
    private static final int     STATE_PLAY            = 1;
    private static final int     STATE_PAUSE           = 2;
    private static final int     STATE_RESUME          = 3;
    private static final int     STATE_STOP            = 4;
    /**
     * Elapsed milliseconds. It sets the arc's sweep and the starting point of the next countdown.
     */
    private              long    mCurrentDuration;
    private              long    mMaxDuration          = DEFAULT_MAX_DURATION;
    /**
     * Also used to inset the ring so the stroke stays inside the view.
     */
    private              int     mProgressStrokeWidth  = ScreenUtils.dpToPx(1.5f);
    private              Paint   mProgressPaint;
    private              RectF   mProgressRect;
    private              Drawable mPlayDrawable;
    private              Drawable mPauseDrawable;
    private              CustomCountdownTimer mCountDownTimer;
    private              int     mState                = STATE_DEFAULT;
    private              Context mContext;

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
        mProgressPaint.setColor(Color.WHITE);
        mPlayDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_play);
        // SRC_IN draws both icons in solid white, whatever colors they were made with.
        mPlayDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mPauseDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_pause);
        mPauseDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both the icon bounds and the ring depend on the view size, so they are recomputed here
        // rather than on every draw.
        updateIconSize();
        updateProgressRect();
    }

    private void updateIconSize() {
        // Centers a 16dp square; for example, a 48dp width gives left = 16dp and right = width -
        // left = 32dp.
        int left = (getWidth() - ScreenUtils.dpToPx(16)) / 2;
        int top = (getHeight() - ScreenUtils.dpToPx(16)) / 2;
        mPlayDrawable.setBounds(left, top, getWidth() - left, getHeight() - top);
        mPauseDrawable.setBounds(left, top, getWidth() - left, getHeight() - top);
    }

    private void updateProgressRect() {
        // Insets the ring by half the stroke so the stroke is not clipped at the edges; a 1.5dp
        // stroke gives a 0.75dp inset.
        final float csw = mProgressStrokeWidth / 2f;
        mProgressRect.set(csw, csw, getWidth() - csw, getHeight() - csw);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The icon is drawn first, so the ring is painted over it.
        drawIcon(canvas);
        drawProgress(canvas);
    }

    private void drawIcon(Canvas canvas) {
        if (isPlaying()) {
            mPauseDrawable.draw(canvas);
        } else {
            mPlayDrawable.draw(canvas);
        }
    }

    public boolean isPlaying() {
        return mState == STATE_PLAY || mState == STATE_RESUME;
    }

    private void drawProgress(Canvas canvas) {
        // draw background progress
        mProgressPaint.setAlpha(51);
        // Alpha 51 out of 255 gives about 20% opacity for the full background circle, which starts
        // at the top (-90 degrees).
        canvas.drawArc(mProgressRect, -90f, 360f, false, mProgressPaint);
        // draw progress
        if (mCurrentDuration == 0) return;
        // This point is reached only when some time has elapsed; the arc is drawn fully opaque
        // from the top.
        mProgressPaint.setAlpha(255);
        // For example, 45000 ms elapsed out of 180000 ms gives a 90 degree sweep.
        float sweepAngle = mCurrentDuration * 360f / mMaxDuration;
        canvas.drawArc(mProgressRect, -90f, sweepAngle, false, mProgressPaint);
    }

    private void startCountDownTimer() {
        // Any earlier timer is cancelled first, so only one timer ever updates mCurrentDuration.
        cancelAuditionCountDownTimer();
        // 如果最大的时长是0的话，是不能进行播放的
        if (mMaxDuration == 0) return;
        // The timer covers only the remaining time; for example, a 180000 ms maximum with 60000 ms
        // elapsed runs for 120000 ms.
        mCountDownTimer = new CustomCountdownTimer(mMaxDuration - mCurrentDuration, COUNT_DOWN_INTERVAL, new CustomCountdownTimer.TimerTickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                // Uses the current mMaxDuration, so a setMaxDuration call during playback moves
                // the arc without changing when the timer ends.
                mCurrentDuration = mMaxDuration - millisUntilFinished;
                invalidate();
            }

            @Override
            public void onFinish() {
                // 播放停止
                mState = STATE_STOP;
                // Finishing switches the icon back to play and empties the arc.
                mCurrentDuration = 0L;
                invalidate();
            }

            @Override
            public void onCancel() {
                // Elapsed time is cleared only in the STOP state, so a cancel after pause() keeps
                // the arc where it stopped.
                if (mState == STATE_STOP) mCurrentDuration = 0L;
                invalidate();
            }
        });
        // 在开始之前先将时间减去80ms
        mCountDownTimer.addTime(-80);
        mCountDownTimer.start();
    }

    private void cancelAuditionCountDownTimer() {
        // Nulling the field makes repeated cancels do nothing.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * A running timer keeps the length it started with; the new maximum only changes how the arc
     * is scaled.
     */
    public void setMaxDuration(long maxDuration) {
        mMaxDuration = maxDuration;
        invalidate();
    }

    /**
     * Playback starts from whatever mCurrentDuration holds; call resetPlayOffset first to start
     * from zero.
     */
    public void play() {
        mState = STATE_PLAY;
        startCountDownTimer();
    }

    public void pause() {
        mState = STATE_PAUSE;
        cancelAuditionCountDownTimer();
        invalidate();
    }

    public void resume() {
        mState = STATE_RESUME;
        startCountDownTimer();
    }

    public void stop() {
        mState = STATE_STOP;
        cancelAuditionCountDownTimer();
        invalidate();
    }


    /**
     * 更新外界播放器上报的offset
     *
     * @param offset 时间
     */
    public void updateDuration(long offset) {
        // No redraw happens here. The value shows on the next draw, is overwritten by the next
        // tick while a timer runs, and sets the start point of the next countdown.
        mCurrentDuration = offset;
    }

    public void resetPlayOffset() {
        // Like updateDuration, this does not redraw.
        mCurrentDuration = 0L;
    }

}
