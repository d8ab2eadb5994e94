/*
 * Draws a round record-and-play button: a filled white circle, a centred icon chosen by the
 * current state and, only while recording, a clockwise progress arc around the edge. Callers move
 * it between seven states through the public methods and feed it recorded time through
 * setCurrentDuration, setWarning or update, each of which only stores values and invalidates so
 * onDraw repaints. The playing icon is a Lottie animation loaded asynchronously from an asset; its
 * loaded width sets the drawable scale, and attach and detach restart or release it. onSizeChanged
 * computes the icon offset, icon bounds and arc rectangle that onDraw relies on.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieCompositionFactory;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;

public class NewRecordProgressButton extends View {

    /**
     * Consecutive state values 1 to 7; only their identity matters, through the switch in drawIcon
     * and the checks in onDraw and isInPlayStatus.
     */
    private static final int STATE_DEFAULT = 1;
    private static final int STATE_RECORDING = STATE_DEFAULT + 1;
    private static final int STATE_STOP_RECORDING = STATE_RECORDING + 1;
    private static final int STATE_PAUSE_RECORDING = STATE_STOP_RECORDING + 1;
    private static final int STATE_RESUME_RECORDING = STATE_PAUSE_RECORDING + 1;
    private static final int STATE_PLAYING = STATE_RESUME_RECORDING + 1;
    private static final int STATE_STOP_PLAYING = STATE_PLAYING + 1;

    /**
     * Length in ms that fills a full 360-degree arc.
     */
    private static final int DEFAULT_MAX_DURATION = 6000;
    /**
     * Resolved once when the class is loaded, so AppGlobals.getAppContext() must already return a
     * context by then.
     */
    private static final int DEFAULT_PROGRESS_WARNING_COLOR = ContextCompat.getColor(AppGlobals.getAppContext(), R.color.themecolor_red);
    private static final int DEFAULT_PROGRESS_COLOR = 0xffffffff;
    /**
     * Side of the square icon box in pixels; every icon is drawn inside it, centred in the view.
     */
    private static final int SIZE = ScreenUtils.dpToPx(32f);

    private Context mContext;
    private int mState = STATE_DEFAULT;
    private long mMaxDuration = DEFAULT_MAX_DURATION;
    private int mProgressStrokeWidth = ScreenUtils.dpToPx(3f);
    /**
     * Gap between the view edge and the white circle, which leaves room for the arc stroke outside
     * the circle.
     */
    private int mBackgroundPadding = ScreenUtils.dpToPx(5.5f);

    private Paint mBackgroundPaint;
    private Paint mProgressPaint;
    private Drawable mRecordDrawable;
    private LottieDrawable mPlayingLottieDrawable;
    private int mPlayingLottieWidth;
    private Drawable mStopDrawable;
    private RectF mProgressRect;

    private int mProgressColor = DEFAULT_PROGRESS_COLOR;
    private int mProgressWarningColor = DEFAULT_PROGRESS_WARNING_COLOR;
    private int mWidth, mHeight;
    private int mTranslateX, mTranslateY;
    /**
     * Recorded time in ms; with the default 6000 ms max, 3000 draws a half circle.
     */
    private long mCurrentDuration;

    private boolean isWarning;
    private Rect mBounds;

    public NewRecordProgressButton(Context context) {
        this(context, null);
    }

    public NewRecordProgressButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewRecordProgressButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(0xffffffff);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressStrokeWidth);
        mProgressPaint.setColor(0xffffffff);
        // Round caps soften both ends of the progress arc.
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);

        // Each icon is tinted the same theme colour with SRC_IN, keeping the drawable's shape and
        // replacing its colours.
        @ColorInt
        int iconColor = ContextCompat.getColor(mContext, R.color.themecolor_blue);
        mRecordDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_mic);
        mRecordDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        mPlayingLottieDrawable = new LottieDrawable();
        mPlayingLottieDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        // -1 is LottieDrawable's infinite repeat count and 1 is ValueAnimator's RESTART mode, so
        // the playing animation loops from its start.
        mPlayingLottieDrawable.setRepeatCount(-1);
        mPlayingLottieDrawable.setRepeatMode(1);
        // Each animation frame invalidates the view so onDraw paints the drawable's new frame.
        mPlayingLottieDrawable.addAnimatorUpdateListener(animation -> {
            invalidate();
        });
        loadLottieDrawable("playing_anim.json");

        mStopDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_stop);
        mStopDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        mProgressRect = new RectF();
    }

    private void loadLottieDrawable(String assetPath) {
        // Loads asynchronously; on success the composition is installed and its width stored for
        // scaling, while on failure the error is only logged, leaving no composition and
        // mPlayingLottieWidth at 0.
        LottieCompositionFactory.fromAsset(getContext(), assetPath)
                .addListener(composition -> {
                    mPlayingLottieDrawable.setComposition(composition);
                    mPlayingLottieWidth = composition.getBounds().width();
                    changeLottieDrawableScale();
                })
                .addFailureListener(throwable -> AppLogger.d("--------load playing lottie error: "+throwable));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        updateIconSize();
        updateProgressRect();
    }

    private void updateIconSize() {
        // Offsets that centre the SIZE box; e.g. a 100 px wide view with a 64 px SIZE gives 18 px
        // on each side.
        mTranslateX = (mWidth - SIZE) / 2;
        mTranslateY = (mHeight - SIZE) / 2;
        mBounds = new Rect(0, 0, SIZE, SIZE);
        // Called here and from the load listener because either may run first; the scale depends
        // only on SIZE and the composition width.
        changeLottieDrawableScale();
        mRecordDrawable.setBounds(mBounds);
        mStopDrawable.setBounds(mBounds);
    }

    private void changeLottieDrawableScale() {
        if(mPlayingLottieDrawable == null) {
            return;
        }
        // Skipped until a composition has loaded, which also avoids dividing by zero; e.g. a 128
        // px wide composition with a 64 px SIZE is scaled by 0.5.
        if(mPlayingLottieWidth > 0) {
            mPlayingLottieDrawable.setScale((float)SIZE / mPlayingLottieWidth);
        }
    }

    private void updateProgressRect() {
        // Insets by half the stroke so the arc's full stroke width stays inside the view.
        float halfStroke = mProgressStrokeWidth / 2f;
        mProgressRect.set(halfStroke, halfStroke, mWidth - halfStroke, mHeight - halfStroke);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawIcon(canvas);
        // The arc is painted only in STATE_RECORDING; every other state, resumed recording
        // included, shows just the circle and icon.
        if (mState == STATE_RECORDING) {
            drawProgress(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mPlayingLottieDrawable != null) {
            // Stops and drops the animation while off screen; mPlayingLottieWidth keeps its value,
            // which onAttachedToWindow uses to tell a cleared composition from one still loading.
            mPlayingLottieDrawable.cancelAnimation();
            mPlayingLottieDrawable.clearComposition();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads only when an earlier load succeeded and detach cleared it; on first attach the
        // width is still 0, so the load started in init is not repeated.
        if (mPlayingLottieDrawable != null && mPlayingLottieDrawable.getComposition() == null && mPlayingLottieWidth > 0) {
            loadLottieDrawable("playing_anim.json");
        }
        // Resumes looping when the view returns while playing.
        if (mState == STATE_PLAYING) {
            startPlayingLottieAnim();
        }
    }

    private void drawBackground(Canvas canvas) {
        // Radius of the largest circle that fits inside the padded area; e.g. a 100 x 80 px view
        // with 11 px padding gives min(39, 29) = 29.
        float radius = Math.min((mWidth - 2 * mBackgroundPadding) / 2f, (mHeight - 2 * mBackgroundPadding) / 2f);
        float cx = mWidth / 2f;
        float cy = mHeight / 2f;
        canvas.drawCircle(cx, cy, radius, mBackgroundPaint);
    }

    private void drawProgress(Canvas canvas) {
        // Sweep in degrees, proportional to elapsed time; the -90 start puts the arc's origin at
        // twelve o'clock, and drawArc sweeps clockwise from there.
        float angle = mCurrentDuration * 360f / mMaxDuration;
        if(isWarning) {
            mProgressPaint.setColor(mProgressWarningColor);
        }
        else {
            mProgressPaint.setColor(mProgressColor);
        }
        canvas.drawArc(mProgressRect, -90, angle, false, mProgressPaint);
    }

    private void drawIcon(Canvas canvas) {
        canvas.save();
        // Moves the origin to the centred SIZE box, since every drawable here is laid out from (0,
        // 0); restore undoes the move.
        canvas.translate(mTranslateX, mTranslateY);
        // Idle and paused show the mic, recording and resumed show stop, playing shows the looping
        // animation, and both stopped states show the animation's first frame.
        switch (mState) {
            case STATE_DEFAULT:
            case STATE_PAUSE_RECORDING:
                mRecordDrawable.draw(canvas);
                break;
            case STATE_RECORDING:
            case STATE_RESUME_RECORDING:
                mStopDrawable.draw(canvas);
                break;
            case STATE_PLAYING:
                mPlayingLottieDrawable.draw(canvas);
                break;
            case STATE_STOP_RECORDING:
            case STATE_STOP_PLAYING:
                mPlayingLottieDrawable.setProgress(0f);
                mPlayingLottieDrawable.draw(canvas);
                break;
        }
        canvas.restore();
    }

    private void startPlayingLottieAnim() {
        if (mPlayingLottieDrawable != null && !mPlayingLottieDrawable.isAnimating()) {
            mPlayingLottieDrawable.start();
        }
        // Uses a hardware layer while the animation reports running and a software layer
        // otherwise; the choice is made only here, so stopping playback leaves the layer type as
        // it was.
        enableOrDisableHardwareLayer();
    }

    private void stopPlayingLottieAnim() {
        if (mPlayingLottieDrawable != null && mPlayingLottieDrawable.isAnimating()) {
            mPlayingLottieDrawable.stop();
        }
    }

    private void enableOrDisableHardwareLayer() {
        setLayerType(mPlayingLottieDrawable.isAnimating() ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    // 最大时长，默认6秒
    public void setMaxDuration(long ms) {
        mMaxDuration = ms;
    }

    // 开始录音
    public void startRecording() {
        mState = STATE_RECORDING;
        invalidate();
    }

    // 暂停录音
    public void pauseRecording() {
        mState = STATE_PAUSE_RECORDING;
        invalidate();
    }

    // 录音重新开始
    public void resumeRecording() {
        mState = STATE_RESUME_RECORDING;
        invalidate();
    }

    // 停止录音
    public void stopRecording() {
        mState = STATE_STOP_RECORDING;
        invalidate();
    }

    public void startPlaying() {
        mState = STATE_PLAYING;
        startPlayingLottieAnim();
        invalidate();
    }

    public void stopPlaying() {
        mState = STATE_STOP_PLAYING;
        // The composition stays loaded; the stopped state then draws its first frame.
        stopPlayingLottieAnim();
        invalidate();
    }

    public void reset() {
        mState = STATE_DEFAULT;
        invalidate();
    }

    public boolean isInPlayStatus() {
        // True in the three states whose icon is the Lottie animation.
        return mState == STATE_STOP_RECORDING || mState == STATE_PLAYING || mState == STATE_STOP_PLAYING;
    }

    public void setCurrentDuration(long currentDuration) {
        mCurrentDuration = currentDuration;
        invalidate();
    }

    public void setWarning(boolean warning) {
        this.isWarning = warning;
        invalidate();
    }

    /**
     * Sets both values with one redraw instead of the two that setCurrentDuration and setWarning
     * would each trigger.
     */
    public void update(long currentDuration, boolean warning) {
        mCurrentDuration = currentDuration;
        this.isWarning = warning;
        invalidate();
    }

}
