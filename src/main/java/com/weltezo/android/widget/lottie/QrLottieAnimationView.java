/*
 * LottieAnimationView that records the last play, pause or cancel request in mState and loads
 * cached compositions. setAnimation tries LottieCompositionCache first and falls back to normal
 * asset loading. onAttachedToWindow restarts playback if the last request was play, and
 * onDetachedFromWindow keeps mState unchanged across the base detach, so overridden calls it makes
 * don't overwrite the remembered request.
 */
package com.weltezo.android.widget.lottie;

import android.content.Context;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;

/**
 * 为了避免重复解析json，提升性能和秒播
 */
public class QrLottieAnimationView extends LottieAnimationView {
    private int mState = 0;//0parsed or pause,1play,2cancel

    public QrLottieAnimationView(Context context) {
        this(context, null);
    }

    public QrLottieAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QrLottieAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void playAnimation() {
        mState = 1;
        super.playAnimation();
    }

    @Override
    public void pauseAnimation() {
        mState = 0;
        super.pauseAnimation();
    }

    @Override
    public void resumeAnimation() {
        // After cancel, resume is ignored; only playAnimation restarts playback.
        if (mState != 2) {
            super.resumeAnimation();
        }
    }

    @Override
    public void cancelAnimation() {
        mState = 2;
        super.cancelAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only when the last request was play and nothing is currently running.
        if (!isAnimating() && mState == 1) {
            playAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        final int oldState = mState;
        super.onDetachedFromWindow();
        mState = oldState;
    }

    @Override
    public void setAnimation(String animationName) {
        LottieComposition composition = LottieCompositionCache.getInstance().getComposition(animationName);
        if (composition != null) {
            setComposition(composition);
        } else {
            super.setAnimation(animationName);
        }
    }

    public void setAnimationDefault(String animationName) {
        // Skips the cache and always loads through the base class.
        super.setAnimation(animationName);
    }

}
