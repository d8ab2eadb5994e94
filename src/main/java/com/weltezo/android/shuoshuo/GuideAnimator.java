/*
 * Plays a looping guide animation on a view. fadeIn fades the whole view in over 300 ms, then
 * animateHand grows a tip view upward from its bottom edge while a hand view slides up by the
 * tip's height and drops back. When the hand's rebound ends, animateHand is scheduled again 500 ms
 * later, so the loop continues indefinitely. cancelAnimations ends the loop by clearing the view,
 * which makes the next animateHand return early, and it also cancels the two stored animations.
 */
package com.weltezo.android.shuoshuo;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.au.beldelix.scheduling.Asserts;
import com.weltezo.android.util.ui.SimpleAnimationListener;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;

public class GuideAnimator {

    private View view;

    private Animation scaleAnimation;
    private Animation translateSet;

    public GuideAnimator(View view) {
        this.view = view;
        Asserts.assertTrue(this.view != null);
    }

    public void fadeIn() {
        if (view == null) return;
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(300);
        fadeIn.setInterpolator(createInterpolator());
        fadeIn.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animateHand();
            }
        });
        view.startAnimation(fadeIn);
    }

    private void animateHand() {
        if (view == null) return;

        View tipVg = view.findViewById(R.id.v_guide_direction);
        tipVg.setVisibility(View.VISIBLE);

        // This is the height set in the layout params, not the measured height, and it becomes the
        // hand's travel distance in pixels.
        int tipHeight = tipVg.getLayoutParams().height;

        View ivHand = view.findViewById(R.id.iv_hand);

        // The X scale stays 1 while Y grows from 0 to 1 about a pivot at the view's horizontal
        // centre and bottom edge.
        ScaleAnimation scaleAnim = new ScaleAnimation(
                1, 1,
                0, 1,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5f,
                ScaleAnimation.RELATIVE_TO_SELF,
                1);
        scaleAnim.setDuration(500);
        scaleAnim.setInterpolator(createInterpolator());
        scaleAnim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                tipVg.setVisibility(View.INVISIBLE);
            }
        });

        TranslateAnimation move = new TranslateAnimation(0, 0,
                tipHeight, 0);
        move.setDuration(500);
        move.setInterpolator(createInterpolator());

        TranslateAnimation rebound = new TranslateAnimation(0, 0,
                0, tipHeight);
        rebound.setDuration(700);
        rebound.setInterpolator(createInterpolator());
        // Starts when move ends at 500 ms, so the hand rises for 500 ms and falls for 700 ms: 1200
        // ms per cycle before the 500 ms pause.
        rebound.setStartOffset(500);
        rebound.setAnimationListener(new SimpleAnimationListener() {
            private void restart() {
                animateHand();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AppGlobals.runOnMainThreadDelayed(this::restart, 500);
            }
        });

        // Passing false lets each child keep its own interpolator. fillAfter holds the hand at the
        // end of the rebound during the pause between cycles.
        AnimationSet set = new AnimationSet(false);
        set.setFillBefore(true);
        set.setFillAfter(true);
        set.addAnimation(move);
        set.addAnimation(rebound);
        tipVg.startAnimation(scaleAnim);
        ivHand.startAnimation(set);

        // 保存，以便在 view 从界面移除时，取消动画
        scaleAnimation = scaleAnim;
        translateSet = set;
    }

    private static float easeInterpolate(float x) {
        return EaseInterpolators.EaseInterpolator.getInterpolation(x);
    }

    private Interpolator createInterpolator() {
        return GuideAnimator::easeInterpolate;
    }

    public void cancelAnimations() {
        view = null;
        if (scaleAnimation != null) {
            scaleAnimation.cancel();
            scaleAnimation = null;
        }

        if (translateSet != null) {
            translateSet.cancel();
            translateSet = null;
        }
    }
}
