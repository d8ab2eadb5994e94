/*
 * Round record/play control that stacks a centre icon under a wave animation inside a FrameLayout.
 * The public recording and playing calls only swap the icon and show or hide the wave. The mode is
 * a stored flag: changeMode sets it and then resets the visuals to match. Child paddings and the
 * background are recalculated from the width whenever the size changes.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RecordButton extends FrameLayout {

    private static final float WAVE_BASE_LEVEL = 0.7f;
    private static final float WAVE_DEFAULT_AMPLITUDE = 0.08f;
    private ImageView mIvCenter;
    private WaveView mWaveView;
    @Mode
    private int mMode=Mode.RECORD_MODE;

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        //以宽度70为基准缩放各个控件的尺寸
        final double scale = w / 70d;

        int padding = (int) (20 * scale / 2);
        mIvCenter.setPadding(padding, padding, padding, padding);

        padding = (int) (60 * scale / 2);
        final int paddingY = (int) (56 * scale / 2);
        mWaveView.setPadding(padding, paddingY, padding, paddingY);

        // Recreated on each size change with the radius returned by ViewUtils.getRadius(this).
        setBackground(DrawableUtils.createThemeGradient(ViewUtils.getRadius(this)));
    }

    private void init() {
        mIvCenter = new ImageView(getContext());
        mIvCenter.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white));
        mIvCenter.setImageResource(R.drawable.ic_record_black);
        addView(mIvCenter);
        mWaveView = new WaveView(getContext());
        int white = ContextCompat.getColor(getContext(), android.R.color.white);
        int pink = ContextCompat.getColor(getContext(), R.color.white);
        mWaveView.setBehindWaveColor(white, pink);
        mWaveView.setFrontWaveColor(white, pink);
        mWaveView.setWaveShiftRatio(1.0f);
        // The level and amplitude ratios are set here only; nothing else in this class changes
        // them.
        mWaveView.setWaterLevelRatio(WAVE_BASE_LEVEL);
        mWaveView.setAmplitudeRatio(WAVE_DEFAULT_AMPLITUDE);
        mWaveView.setShapeType(WaveView.ShapeType.SQUARE);
        mWaveView.setShowSingle(true);
        // Added after the icon, so the wave view is drawn on top of it.
        addView(mWaveView);
    }

    /**
     * Recording and resuming share the same visuals: the wave is shown and moving, with the
     * recording icon.
     */
    public void startRecording() {
        showWaveViewAndStartMotion();
        mIvCenter.setImageResource(R.drawable.icon_recording_white);
    }

    public void stopRecording() {
        hideWaveViewAndStopMotion();
        mIvCenter.setImageResource(R.drawable.ic_record_black);
    }

    public void pauseRecording() {
        hideWaveViewAndStopMotion();
        mIvCenter.setImageResource(R.drawable.ic_record_black);
    }

    public void resumeRecording() {
        showWaveViewAndStartMotion();
        mIvCenter.setImageResource(R.drawable.icon_recording_white);
    }

    /**
     * Both playing states hide the wave. Only the icon differs: pause while playing, play when
     * stopped.
     */
    public void startPlaying() {
        hideWaveViewAndStopMotion();
        mIvCenter.setImageResource(R.drawable.ic_pause_black);
    }

    public void stopPlaying() {
        hideWaveViewAndStopMotion();
        mIvCenter.setImageResource(R.drawable.ic_play_black);
    }

    /**
     * 改变模式
     * @param mode 模式
     */
    public void changeMode(@Mode int mode) {
        // Any value other than PLAY_MODE is handled as record mode and gets the stopped-recording
        // visuals.
        mMode = mode;
        if (mMode == Mode.PLAY_MODE)
        {
            stopPlaying();
        } else {
            stopRecording();
        }
    }

    /**
     * 获取当前的模式
     * @return 模式
     */
    public @Mode int getMode() {
        return mMode;
    }

    public boolean isPlayMode() {
        return mMode == Mode.PLAY_MODE;
    }

    public boolean isRecordMode() {
        return mMode == Mode.RECORD_MODE;
    }

    /**
     * set all views to default view.
     */
    public void reset() {
        // Always shows the stopped-recording icon, even in play mode, and leaves mMode unchanged.
        stopRecording();
    }

    private void showWaveViewAndStartMotion() {
        mWaveView.setVisibility(VISIBLE);
        mWaveView.setShowWave(true);
        mWaveView.startMotion();
    }

    private void hideWaveViewAndStopMotion() {
        // Wave drawing is switched off before the view is hidden and its motion cancelled;
        // showWaveViewAndStartMotion does the opposite steps in reverse order.
        mWaveView.setShowWave(false);
        mWaveView.setVisibility(GONE);
        mWaveView.cancelMotion();
    }

    public void setSample(byte[] buffer) {
    }

    /**
     * Source retention keeps this annotation out of the class files; the modes themselves are
     * plain int constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        int RECORD_MODE = 0x01;
        int PLAY_MODE = 0x02;
    }
}
