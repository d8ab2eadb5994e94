/*
 * start copies the like icon's drawable into a new view in the barrage layout, at the icon's
 * on-screen position. It then plays the layout's show and hide animations one after the other. The
 * copy is removed when the sequence ends or on cancel. mPopView also serves as the busy flag:
 * while a copy is up, another start does nothing.
 */
package com.weltezo.android.shuoshuo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weltezo.android.widget.BarrageLayout;

/**
 * Pops a copy of the like icon into the barrage layout, right where the icon sits, lets it rise
 * like a barrage and fades it out again.
 */
public class PopLikeAnimator {
    private static final long RISE_DURATION = 800L;

    private final BarrageLayout mBarrageLayout;
    private final ImageView mLikeView;
    private ImageView mPopView;
    private AnimatorSet mAnimator;

    public PopLikeAnimator(BarrageLayout barrageLayout, ImageView likeView) {
        mBarrageLayout = barrageLayout;
        mLikeView = likeView;
    }

    public void start() {
        // Only one copy exists at a time. A start during a running pop is ignored rather than
        // restarting it.
        if (mBarrageLayout == null || mLikeView == null || mPopView != null) {
            return;
        }
        int[] layoutLoc = new int[2];
        int[] likeLoc = new int[2];
        mBarrageLayout.getLocationInWindow(layoutLoc);
        // The difference of the two window positions is the icon's offset inside the layout. For
        // example, a layout at (0, 200) and an icon at (300, 900) give margins of 300 and 700.
        mLikeView.getLocationInWindow(likeLoc);

        mPopView = new ImageView(mBarrageLayout.getContext());
        mPopView.setImageDrawable(mLikeView.getDrawable());
        // Same size as the icon, so the copy covers it exactly.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mLikeView.getWidth(), mLikeView.getHeight());
        lp.leftMargin = likeLoc[0] - layoutLoc[0];
        lp.topMargin = likeLoc[1] - layoutLoc[1];
        mBarrageLayout.addView(mPopView, lp);

        AnimatorSet show = BarrageLayout.showLikeBarrage(mPopView, RISE_DURATION);
        AnimatorSet hide = BarrageLayout.hideBarrage(mPopView);
        mAnimator = new AnimatorSet();
        mAnimator.playSequentially(show, hide);
        // onAnimationEnd also runs after cancel, so the copy is removed on both paths.
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removePopView();
            }
        });
        mAnimator.start();
    }

    public void cancel() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // Runs even when there is no animator. It does nothing if the end listener has already
        // removed the copy.
        removePopView();
    }

    private void removePopView() {
        if (mPopView != null) {
            mBarrageLayout.removeView(mPopView);
            mPopView = null;
        }
    }
}
