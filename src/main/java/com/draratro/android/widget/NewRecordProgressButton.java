/*
 * Draws a round record and playback button: a padded filled circle, a centered 32dp icon picked by
 * the current state, and, while recording, a clockwise arc for elapsed time over maximum time.
 * Callers drive it through the public state methods, and each one sets mState and invalidates.
 * onDraw then reads mState to choose the icon and decide whether to draw the arc. Elapsed time and
 * the warning flag come in through setCurrentDuration, setWarning or update. Geometry is computed
 * in onSizeChanged, while the playback Lottie animation loads from assets asynchronously and is
 * scaled once its width is known.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;

/**
 * 录音/播放进度按钮
 */
public class NewRecordProgressButton extends View {

    /**
     * icon 大小
     */
    private static final int SIZE = ScreenUtils.dpToPx(32.0f);

    /**
     * 默认录音最大时长,6000ms
     */
    private static final int DEFAULT_MAX_DURATION = 6000;
    /**
     * 默认圆环进度颜色白色
     */
    private static final int DEFAULT_PROGRESS_COLOR = Color.WHITE;
    /**
     * 默认警报圆环进度颜色白色
     */
    private static final int DEFAULT_PROGRESS_WARNING_COLOR = Color.WHITE;


    /**
     * 默认状态
     */
    private static final int STATE_DEFAULT = 1;

    /**
     * 开始录音
     */
    private static final int STATE_RECORDING = 2;

    /**
     * 停止录音
     */
    private static final int STATE_STOP_RECORDING = 3;

    /**
     * 暂停录音
     */
    private static final int STATE_PAUSE_RECORDING = 4;

    /**
     * 恢复录音
     */
    private static final int STATE_RESUME_RECORDING = 5;

    /**
     * 准备播放
     */
    private static final int STATE_PREPARE_PLAYING = 6;

    /**
     * 开始播放
     */
    private static final int STATE_PLAYING = 7;

    /**
     * 停止播放
     */
    private static final int STATE_STOP_PLAYING = 8;

    private Context mContext;
    /**
     * button的宽
     */
    private int mWidth;
    /**
     * button的高
     */
    private int mHeight;

    /**
     * icon 要移动的位移量(X)
     */
    private int mTranslateX;
    /**
     * icon 要移动的位移量(Y)
     */
    private int mTranslateY;


    /**
     * Both vector icons are tinted with SRC_IN and drawn at origin-based mBounds; drawIcon
     * translates the canvas to center them.
     */
    private Drawable mRecordDrawable;
    private Drawable mStopDrawable;
    /**
     * Playback icon; it is only drawn in the three playback states, and its composition may still
     * be null while the asset is loading.
     */
    private LottieDrawable mPlayingLottieDrawable;

    private int mDrawableEnableColor;
    private int mDrawableDisableColor;

    /**
     * 背景paint
     */
    private Paint mBackgroundPaint;
    /**
     * 进度paint
     */
    private Paint mProgressPaint;
    private int mProgressColor = DEFAULT_PROGRESS_COLOR;
    private int mProgressWarningColor = DEFAULT_PROGRESS_WARNING_COLOR;


    /**
     * 最大录音时长
     */
    private long mMaxDuration = DEFAULT_MAX_DURATION;
    /**
     * Elapsed recording time in milliseconds; it is only shown while recording or resumed, and
     * only reset() sets it back to 0.
     */
    private long mCurrentDuration;

    /**
     * 进度条宽度
     */
    private int mProgressStrokeWidth = ScreenUtils.dpToPx(3.0f);
    /**
     * icon 的绘制区域
     */
    private Rect mBounds;

    /**
     * 背景外的padding
     */
    private int mBackgroundPadding = ScreenUtils.dpToPx(5.5f);

    private RectF mProgressRect;

    private Paint mCoverPaint;

    /**
     * Only written by the public state methods; onDraw and isInPlayStatus read it.
     */
    private int mState = STATE_DEFAULT;


    /**
     * Width of the loaded composition's bounds; it stays 0 until the asset loads, which keeps
     * changeLottieDrawableScale from scaling.
     */
    private int mPlayingLottieWidth ;

    private boolean isWarning = false;

    public NewRecordProgressButton(Context context) {
        this(context, null);
    }

    public NewRecordProgressButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends up here, so paints, drawables and mProgressRect exist before the
     * first onSizeChanged or onDraw.
     */
    public NewRecordProgressButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        // 初始化背景paint
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(Color.WHITE);

        mCoverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCoverPaint.setStyle(Paint.Style.FILL);
        mCoverPaint.setColor(ContextCompat.getColor(getContext(), R.color.default_text4));

        // 扇形
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressStrokeWidth);
        mProgressPaint.setColor(Color.WHITE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);


        // start/stop icon
        mDrawableEnableColor = ContextCompat.getColor(mContext, R.color.primarytheme1_2);
        mDrawableDisableColor = ContextCompat.getColor(mContext, R.color.default_text4);

        // start icon
        mRecordDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_mic);
        mRecordDrawable.setColorFilter(mDrawableEnableColor, PorterDuff.Mode.SRC_IN);
        mPlayingLottieDrawable = new LottieDrawable();
        // The "**" key path matches every layer, so the whole animation is tinted with the enable
        // color.
        mPlayingLottieDrawable.addValueCallback(new KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                frameInfo -> new SimpleColorFilter(mDrawableEnableColor));
        // A repeat count of -1 makes the animation loop until stopPlayingLottieAnim stops it.
        mPlayingLottieDrawable.setRepeatCount(-1);
        mPlayingLottieDrawable.setRepeatMode(1);
        // The Lottie drawable has no callback to this view, so each animation frame forces a
        // redraw here.
        mPlayingLottieDrawable.addAnimatorUpdateListener(animation -> NewRecordProgressButton.this.invalidate());
        loadLottieDrawable("playing_anim.json");

        // stop icon
        mStopDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_stop);
        mStopDrawable.setColorFilter(mDrawableEnableColor, PorterDuff.Mode.SRC_IN);

        mProgressRect = new RectF();
    }

    private void loadLottieDrawable(String name) {
        // Loading is asynchronous; the listener may run before or after onSizeChanged, and both
        // paths call changeLottieDrawableScale so the scale comes out right in either order.
        LottieCompositionFactory.fromAsset(getContext(), name)
                .addListener(composition -> {
                    mPlayingLottieDrawable.setComposition(composition);
                    mPlayingLottieWidth= composition.getBounds().width();
                    changeLottieDrawableScale();
                })
                .addFailureListener(r -> AppLogger.d("--------load playing lottie error: " + r));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // Icon geometry must be computed before onDraw, which uses mTranslateX/Y and the drawable
        // bounds.
        updateIconSize();
        updateProgressRect();
    }


    /**
     * 根据整个View的宽高和Icon的大小计算各个icon的宽高和位移距离
     */
    private void updateIconSize() {
        // Centers the SIZE square; for example, a 150px view with SIZE 96px gives an offset of
        // 27px on each axis.
        mTranslateX = (mWidth - SIZE) / 2;
        mTranslateY = (mHeight - SIZE) / 2;
        mBounds = new Rect(0, 0, SIZE, SIZE);
        changeLottieDrawableScale();
        mRecordDrawable.setBounds(mBounds);
        mStopDrawable.setBounds(mBounds);
    }


    /**
     * Scales the composition so its width fills SIZE; for example, a 48px-wide composition with
     * SIZE 96px gets scale 2.
     */
    private void changeLottieDrawableScale() {
        if (mPlayingLottieDrawable == null) {
            return;
        }
        // Skips scaling until a composition has loaded, which also avoids dividing by zero.
        if (mPlayingLottieWidth > 0) {
            mPlayingLottieDrawable.setScale(1.0f * SIZE / mPlayingLottieWidth);
        }
    }

    /**
     * Insets the oval by half the stroke width so the 3dp arc stays inside the view; with a 3px
     * stroke on a 100px view, it spans 1.5 to 98.5.
     */
    private void updateProgressRect() {
        float halfStrokeWidth = mProgressStrokeWidth / 2f;
        mProgressRect.set(0f + halfStrokeWidth, 0f + halfStrokeWidth, mWidth - halfStrokeWidth, mHeight - halfStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawIcon(canvas);
        // The progress arc is only drawn while recording or resumed, never while paused, stopped
        // or playing.
        if (mState == STATE_RECORDING
                || mState == STATE_RESUME_RECORDING) {
            drawProgress(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow clears the composition, so a view that is attached again reloads
        // the asset here.
        if (mPlayingLottieDrawable != null && mPlayingLottieDrawable.getComposition() == null) {
            loadLottieDrawable("playing_anim.json");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPlayingLottieDrawable != null) {
            mPlayingLottieDrawable.cancelAnimation();
            mPlayingLottieDrawable.clearComposition();
        }
    }

    private void drawBackground(Canvas canvas) {
        // The radius is the smaller half-dimension after padding; for example, 100x80px with 11px
        // padding gives min(39, 29) = 29.
        float maxRadiusX = (float) (mWidth - mBackgroundPadding * 2) / 2;
        float maxRadiusY = (float) (mHeight - mBackgroundPadding * 2) / 2;
        float backgroundRadius = Math.min(maxRadiusX, maxRadiusY);
        canvas.drawCircle(mWidth / 2f, mHeight / 2f, backgroundRadius, mBackgroundPaint);
    }

    /**
     * 画进度条
     */
    private void drawProgress(Canvas canvas) {
        // 计算绘制扇形的大小
        float sweepAngle = mCurrentDuration * 360f / mMaxDuration;

        // 根据状态设置进度条的颜色
        if (isWarning ) {
            mProgressPaint.setColor(mProgressWarningColor);
        } else {
            mProgressPaint.setColor(mProgressColor);
        }
        // Starts at -90 degrees, which is twelve o'clock, and sweeps clockwise with a rounded cap.
        canvas.drawArc(mProgressRect, -90f, sweepAngle, false, mProgressPaint);
    }

    private void drawIcon(Canvas canvas) {
        canvas.save();
        canvas.translate(mTranslateX, mTranslateY);
        switch (mState) {
            case STATE_DEFAULT:
            case STATE_PAUSE_RECORDING:
            case STATE_STOP_RECORDING:
                mRecordDrawable.draw(canvas);
                break;
            case STATE_RECORDING:
            case STATE_RESUME_RECORDING:
                mStopDrawable.draw(canvas);
                break;
            case STATE_PREPARE_PLAYING:
            case STATE_STOP_PLAYING:
                // These states rewind the animation to its first frame, then deliberately fall
                // through to draw it, showing a still first frame.
                mPlayingLottieDrawable.setProgress(0f);// 重置动画进度
            case STATE_PLAYING:
                mPlayingLottieDrawable.draw(canvas);
                break;
        }
        // Restores the canvas so the translation does not shift the background or the arc drawn
        // after this.
        canvas.restore();
    }

    /**
     * 设置录音最大时长,以毫秒为单位
     */
    public void setMaxDuration(long maxDuration) {
        // Only read in drawProgress, so a new maximum shows up on the next redraw.
        mMaxDuration = maxDuration;
    }

    /**
     * 开始录音
     */
    public void startRecording() {
        mState = STATE_RECORDING;
        invalidate();
    }


    /**
     * 暂停录音
     */
    public void pauseRecording() {
        mState = STATE_PAUSE_RECORDING;
        invalidate();
    }

    /**
     * 恢复录音
     */
    public void resumeRecording() {
        mState = STATE_RESUME_RECORDING;
        invalidate();
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        mState = STATE_STOP_RECORDING;
        invalidate();
    }

    /**
     * 准备播放状态(切换按钮效果,开始播放前)
     */
    public void preparePlaying() {
        mState = STATE_PREPARE_PLAYING;
        invalidate();
    }

    /**
     * 开始播放
     */
    public void startPlaying() {
        mState = STATE_PLAYING;
        // Starts the looping animation only if it is not already running, then picks the layer
        // type.
        startPlayingLottieAnim();
        invalidate();
    }

    /**
     * 结束播放
     */
    public void stopPlaying() {
        mState = STATE_STOP_PLAYING;
        // Stops the animation; the next draw in STATE_STOP_PLAYING also rewinds it to frame 0.
        stopPlayingLottieAnim();
        invalidate();
    }

    private void startPlayingLottieAnim() {
        if (mPlayingLottieDrawable != null && !mPlayingLottieDrawable.isAnimating()) {
            mPlayingLottieDrawable.start();
        }
        enableOrDisableHardwareLayer();
    }

    private void stopPlayingLottieAnim() {
        if (mPlayingLottieDrawable != null && mPlayingLottieDrawable.isAnimating()) {
            mPlayingLottieDrawable.stop();
        }
    }

    /**
     * Uses a hardware layer while the Lottie animation runs and a software layer otherwise; it is
     * only called from startPlayingLottieAnim.
     */
    private void enableOrDisableHardwareLayer(){
        // 动画运行时使用硬件层,否则使用软件层
        setLayerType(mPlayingLottieDrawable.isAnimating() ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * 重置为初始状态(比如:结束录音之后,将button复原为初始状态)
     */
    public void reset() {
        mState = STATE_DEFAULT;
        mCurrentDuration = 0;
        invalidate();
    }

    /**
     * True for the three playback states and false for the default and every recording state.
     */
    public boolean isInPlayStatus() {
        return mState == STATE_PLAYING
                || mState == STATE_STOP_PLAYING
                ||mState==STATE_PREPARE_PLAYING;
    }


    /**
     * 设置当前录音时长(Progress)
     *
     * @param duration 正在录音时长,以毫秒为单位
     */
    public void setCurrentDuration(long duration) {
        mCurrentDuration = duration;
        invalidate();
    }


    /**
     * Switches the arc between the normal and warning colors on the next draw.
     */
    public void setWarning(boolean warning) {
        isWarning = warning;
        invalidate();
    }

    /**
     * Sets elapsed time and warning together with a single invalidate.
     */
    public void update(long duration, boolean warning) {
        mCurrentDuration=duration;
        isWarning=warning;
        invalidate();
    }

    /**
     * Only the microphone icon is retinted; the stop icon and the Lottie animation keep the enable
     * color.
     */
    public void setEnableMode(boolean enableMode) {
        if (!enableMode) {
            mRecordDrawable.setColorFilter(mDrawableDisableColor, PorterDuff.Mode.SRC_IN);
        } else {
            mRecordDrawable.setColorFilter(mDrawableEnableColor, PorterDuff.Mode.SRC_IN);
        }
        invalidate();
    }
}
