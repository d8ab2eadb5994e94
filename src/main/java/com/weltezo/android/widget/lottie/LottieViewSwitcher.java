/*
 * ImageSwitcher whose two children are QrLottieAnimationView instances made by its factory.
 * setAnimation loads an asset into the hidden child, starts it and cross-fades to it with 300 ms
 * alpha animations. The tint from setTint is applied to whichever child setDisplayedChild shows.
 */
package com.weltezo.android.widget.lottie;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.weltezo.android.widget.ease.EaseInterpolators;

public class LottieViewSwitcher extends ImageSwitcher {
    private ColorStateList mTint;

    public LottieViewSwitcher(Context context) {
        super(context);
        init(null);
    }

    public LottieViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @SuppressWarnings("WeakerAccess")
    protected void init(AttributeSet attrs) {

        // ViewSwitcher calls this factory to build both children, which is what lets the later
        // casts to LottieAnimationView and ImageView succeed.
        setFactory(() -> {
            LottieAnimationView view = new QrLottieAnimationView(getContext());
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return view;
        });

        // The first child appears without the fade-in.
        setAnimateFirstView(false);
        AnimationSet inAnim = new AnimationSet(true);
        inAnim.addAnimation(new AlphaAnimation(0, 1));
        inAnim.setDuration(300);
        inAnim.setInterpolator((input) -> EaseInterpolators.FADE.getInterpolation(input));
        // Applies alpha 0 before the animation starts so the incoming view does not flash at full
        // opacity.
        inAnim.setFillBefore(true);
        setInAnimation(inAnim);

        AnimationSet outAnim = new AnimationSet(true);
        outAnim.addAnimation(new AlphaAnimation(1, 0));
        outAnim.setDuration(300);
        outAnim.setInterpolator((input) -> EaseInterpolators.FADE.getInterpolation(input));
        setOutAnimation(outAnim);
    }

    public void setTint(ColorStateList tint) {
        mTint = tint;
    }

    public void setAnimation(String resName, boolean loop) {
        // getNextView returns the hidden child, so the new animation loads and starts before it
        // becomes visible.
        LottieAnimationView nextView = (LottieAnimationView) getNextView();
        nextView.setAnimation(resName);
        if (loop) {
            // 无限循环
            nextView.setRepeatCount(-1);
        } else {
            nextView.setRepeatCount(0);
        }
        nextView.playAnimation();
        // showNext goes through setDisplayedChild, so the tint is applied to the view just shown.
        showNext();
    }

    public void setAnimation(String resName) {
        setAnimation(resName, false);
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        super.setDisplayedChild(whichChild);
        ImageView displayedView = (ImageView) this.getChildAt(this.getDisplayedChild());
        if (displayedView != null) {
            // A tint set after a switch only takes effect on the next switch; a null tint clears
            // any tint.
            displayedView.setImageTintList(mTint);
        }
    }
}
