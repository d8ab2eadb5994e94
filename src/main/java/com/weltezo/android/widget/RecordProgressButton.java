/*
 * Draws a circular record and playback button whose icon, shape and progress ring follow a state
 * field set by the public calls. startRecording and resumeRecording shrink the filled gradient
 * circle into a small rounded square over 400 ms and show a ring driven by setCurrentDuration
 * against setMaxDuration. pauseRecording and stopRecording grow the shape back. onSizeChanged must
 * run before drawing, because it sets the sizes, radius, shaders and icon bounds that onDraw
 * reads.
 */
package com.weltezo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;

public class RecordProgressButton extends View {

  /**
   * drawIcon maps each state to an icon, and onDraw adds the progress ring only for
   * STATE_RECORDING.
   */
  private static final int STATE_DEFAULT = 1;
  private static final int STATE_RECORDING = 2;

  private static final int STATE_STOP_RECORDING = 3;
  private static final int STATE_PAUSE_RECORDING = 4;
  private static final int STATE_RESUME_RECORDING = 5;
  private static final int STATE_PLAYING = 6;
  private static final int STATE_STOP_PLAYING = 7;

  /**
   * The background's corner radius animates between these two: 90 dp rounds a square of up to 180
   * dp into a circle, and 2 dp leaves the shrunken shape an almost sharp square.
   */
  private static final int BACKGROUND_MAX_ROUND_CONNER = ScreenUtils.dpToPx(90.0f);
  private static final int BACKGROUND_MIN_ROUND_CONNER = ScreenUtils.dpToPx(2.0f);

  private static final int DEFAULT_ANIMATOR_DURATION = 400;
  /**
   * The ring fraction is current over max, so this default is in the same units that
   * setCurrentDuration receives.
   */
  private static final int DEFAULT_MAX_DURATION = 6000;

  private Context mContext;
  /**
   * State of this view.
   */
  private int mState = STATE_DEFAULT;

  private Paint mBackgroundPaint;
  private Paint mProgressPaint;
  private Drawable mRecordDrawable;
  private Drawable mPlayDrawable;
  private Drawable mPauseDrawable;
  private int mWidth;
  private int mHeight;

  private float mBackgroundMaxRadius;

  private long mCurrentDuration;
  private long mMaxDuration = DEFAULT_MAX_DURATION;

  private int mProgressStrokeWidth = ScreenUtils.dpToPx(2.0f);

  private RectF mProgressRect;
  /**
   * Animator when start recording.
   */
  private ValueAnimator mStartRecordingAnimator;

  /**
   * Animator when stop recording.
   */
  private ValueAnimator mStopRecordingAnimator;

  /**
   * Round conner of background shape.
   */
  private float mBackgroundRoundConner = BACKGROUND_MAX_ROUND_CONNER;

  /**
   * Radius of background circle.
   */
  private float mBackgroundRadius;

  /**
   * Final side of the shrunken square: the shrink animation ends at a radius of half this, 11 dp.
   */
  private int mStopDrawableSize;

  public RecordProgressButton(Context context) {
    this(context, null);
  }

  public RecordProgressButton(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RecordProgressButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mContext = context;
    init();
  }

  private void init() {
    mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mBackgroundPaint.setStyle(Paint.Style.FILL);
    mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mProgressPaint.setStyle(Paint.Style.STROKE);
    mProgressPaint.setStrokeWidth(mProgressStrokeWidth);
    mRecordDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_mic);
    mRecordDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    mPlayDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_play);
    mPlayDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    mPauseDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_pause);
    mPauseDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    mProgressRect = new RectF();
    mStopDrawableSize = ScreenUtils.dpToPx(22.0f);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    mWidth = w;
    mHeight = h;
    // Radius comes from the width only; for example, a 200 px wide view gives radius 100 and a
    // full-size background 200 px across.
    mBackgroundMaxRadius = mWidth / 2.0f;
    mBackgroundRadius = mBackgroundMaxRadius;

    updatePaintColor();
    updateIconSize();
  }

  /**
   * Centres a 32 dp square for every icon; at 88 px, a 200 px square view gets bounds 56 to 144 on
   * each axis.
   */
  private void updateIconSize() {
    int leftMargin = (mWidth - ScreenUtils.dpToPx(32.0f)) / 2;
    int topMargin = (mHeight - ScreenUtils.dpToPx(32.0f)) / 2;

    mPlayDrawable.setBounds(leftMargin, topMargin, mWidth - leftMargin, mHeight - topMargin);
    mPauseDrawable.setBounds(leftMargin, topMargin, mWidth - leftMargin, mHeight - topMargin);
    mRecordDrawable.setBounds(leftMargin, topMargin, mWidth - leftMargin, mHeight - topMargin);
  }

  private void updatePaintColor() {
    // One diagonal gradient from the top-left to the bottom-right is shared by the background and
    // the ring, and it is rebuilt on resize because its end points are the view size.
    LinearGradient backgroundColor = new LinearGradient(
        0,
        0,
        mWidth,
        mHeight,
        ContextCompat.getColor(getContext(), R.color.colorPrimaryStart),
        ContextCompat.getColor(getContext(), R.color.colorPrimaryEnd),
        Shader.TileMode.MIRROR);
    mBackgroundPaint.setShader(backgroundColor);
    mProgressPaint.setShader(backgroundColor);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    drawBackground(canvas);
    drawIcon(canvas);

    if (mState == STATE_RECORDING) {
      drawProgress(canvas);
    }
  }

  private void drawBackground(Canvas canvas) {
    // The same offset serves as both top and left, so the shape is a square centred horizontally;
    // it is centred both ways only in a square view.
    float left = mWidth / 2.0f - mBackgroundRadius;
    float right = left + mBackgroundRadius * 2;
    canvas.drawRoundRect(left, left, right, right, mBackgroundRoundConner, mBackgroundRoundConner, mBackgroundPaint);
  }

  private void drawProgress(Canvas canvas) {
    float margin = mProgressStrokeWidth / 2.0f;
    mProgressRect.set(margin, margin, mWidth - margin, mHeight - margin);
    // Track pass: a full circle at alpha 51 (20 percent), then the arc at alpha 255, which is
    // reset because the paint is reused.
    mProgressPaint.setAlpha((int)(255 * 0.2));
    canvas.drawArc(mProgressRect, -90, 360, false, mProgressPaint);

    mProgressPaint.setAlpha(255);

    // Sweeps clockwise from 12 o'clock (-90 degrees); for example, 3000 of 6000 gives 180 degrees,
    // half the ring.
    float sweepAngle = 360 * mCurrentDuration * 1.0f / mMaxDuration;
    canvas.drawArc(mProgressRect, -90, sweepAngle, false, mProgressPaint);
  }

  private void drawIcon(Canvas canvas) {
    // STATE_RECORDING draws no icon; onDraw gives it the progress ring.
    switch (mState) {
      case STATE_DEFAULT:
      case STATE_PAUSE_RECORDING:
        mRecordDrawable.draw(canvas);
        break;
      case STATE_PLAYING:
        mPauseDrawable.draw(canvas);
        break;
      case STATE_STOP_RECORDING:
      case STATE_STOP_PLAYING:
        mPlayDrawable.draw(canvas);
        break;
      case STATE_RECORDING:
        break;
      default:
        break;
    }
  }

  public void setMaxDuration(long maxDuration) {
    mMaxDuration = maxDuration;
  }

  /**
   * Cancels any running grow first so the two animators don't write the radius and corner fields
   * at the same time.
   */
  private void startRecordingAnimation() {
    if (mStopRecordingAnimator != null) {
      mStopRecordingAnimator.cancel();
    }
    mStartRecordingAnimator = ValueAnimator.ofFloat(1, 0);
    mStartRecordingAnimator.setDuration(DEFAULT_ANIMATOR_DURATION);
    mStartRecordingAnimator.setInterpolator(new DecelerateInterpolator());
    mStartRecordingAnimator.addUpdateListener(animation -> {
      // Uses the interpolated fraction (0 to 1), not the animated value; with a max radius of 100
      // and a stop size of 30, fraction 0.5 gives 100 - 0.5 * 85 = 57.5.
      mBackgroundRadius = mBackgroundMaxRadius - (animation.getAnimatedFraction()) * (mBackgroundMaxRadius - mStopDrawableSize / 2.0f);
      mBackgroundRoundConner = BACKGROUND_MAX_ROUND_CONNER - (animation.getAnimatedFraction()) * (BACKGROUND_MAX_ROUND_CONNER - BACKGROUND_MIN_ROUND_CONNER);
      invalidate();
    });

    mStartRecordingAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        // A shrink is cancelled when stopRecordingAnimation starts, which sets the radius to 0
        // until the grow's first frame redraws it.
        mBackgroundRadius = 0;
        invalidate();
      }
    });
    mStartRecordingAnimator.start();
  }

  /**
   * Mirror of the shrink: the radius grows from half the stop size back to half the width, and the
   * corners go from 2 dp to 90 dp.
   */
  private void stopRecordingAnimation() {
    if (mStartRecordingAnimator != null) {
      mStartRecordingAnimator.cancel();
    }
    mStopRecordingAnimator = ValueAnimator.ofFloat(0, 1);
    mStopRecordingAnimator.setDuration(DEFAULT_ANIMATOR_DURATION);
    mStopRecordingAnimator.setInterpolator(new DecelerateInterpolator());
    mStopRecordingAnimator.addUpdateListener(animation -> {
      mBackgroundRadius = mStopDrawableSize / 2.0f + (animation.getAnimatedFraction()) * (mBackgroundMaxRadius - mStopDrawableSize / 2.0f);
      mBackgroundRoundConner = BACKGROUND_MIN_ROUND_CONNER + (animation.getAnimatedFraction()) * (BACKGROUND_MAX_ROUND_CONNER - BACKGROUND_MIN_ROUND_CONNER);
      invalidate();
    });

    mStopRecordingAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        // A cancelled grow jumps to full size, so the next shrink starts from the full circle.
        mBackgroundRadius = mBackgroundMaxRadius;
        invalidate();
      }
    });
    mStopRecordingAnimator.start();
  }

  public void startRecording() {
    mState = STATE_RECORDING;
    startRecordingAnimation();
  }

  public void pauseRecording() {
    mState = STATE_PAUSE_RECORDING;
    stopRecordingAnimation();
  }

  public void resumeRecording() {
    // Resuming returns to STATE_RECORDING, so the progress ring is drawn again.
    mState = STATE_RECORDING;
    startRecordingAnimation();
  }

  public void stopRecording() {
    mState = STATE_STOP_RECORDING;
    stopRecordingAnimation();
  }

  /**
   * Playback changes only the icon; the background keeps whatever size the last recording
   * animation left.
   */
  public void startPlaying() {
    mState = STATE_PLAYING;
    invalidate();
  }

  public void stopPlaying() {
    mState = STATE_STOP_PLAYING;
    invalidate();
  }

  public void reset() {
    mState = STATE_DEFAULT;
    invalidate();
  }

  /**
   * True in the three states that show the play or pause icon.
   */
  public boolean isInPlayStatus() {
    return mState == STATE_STOP_RECORDING || mState == STATE_PLAYING || mState == STATE_STOP_PLAYING;
  }

  public void setCurrentDuration(long currentDuration) {
    mCurrentDuration = currentDuration;
    invalidate();
  }
}
