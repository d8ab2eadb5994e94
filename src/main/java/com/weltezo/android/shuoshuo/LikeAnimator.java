package com.weltezo.android.shuoshuo;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

import com.weltezo.android.widget.ease.EaseInterpolators;

/**
 * Beats the like icon twice to point the user at it (the like guide).
 */
public class LikeAnimator {
    private final ImageView mView;
    private AnimatorSet mAnimator;

    public LikeAnimator(ImageView view) {
        mView = view;
    }

    /**
     * Returns the running animation, or null when there is no icon to animate.
     */
    public Animator start() {
        if (mView == null) {
            return null;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mView, View.SCALE_X, 1f, 1.3f, 1f, 1.3f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mView, View.SCALE_Y, 1f, 1.3f, 1f, 1.3f, 1f);
        mAnimator = new AnimatorSet();
        mAnimator.playTogether(scaleX, scaleY);
        mAnimator.setDuration(800);
        mAnimator.setInterpolator(EaseInterpolators.EASE);
        mAnimator.start();
        return mAnimator;
    }
}
