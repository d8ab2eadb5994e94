/*
 * Maps a property-change value onto one LottieAnimationView: 0 pauses, 1 plays and 2 cancels and
 * rewinds. applyState is static so callers can apply a state without a listener.
 */
package com.weltezo.android.widget.lottie;

import com.airbnb.lottie.LottieAnimationView;
import com.au.vm.PropertyListener;

public class LottieStateListener implements PropertyListener {
    private LottieAnimationView animationView;

    public LottieStateListener(LottieAnimationView animationView) {
        this.animationView = animationView;
    }

    @Override
    public void onChanged(Object val) {
        // Any value that is not an Integer throws ClassCastException here; null passes through and
        // is ignored.
        setState((Integer) val);
    }

    /**
     * 0 pause, 1 play, 2 cancel
     */
    @SuppressWarnings("unused")
    public void setState(Integer state) {
        if (state == null) return;
        applyState(animationView, state);
    }

    public static void applyState(LottieAnimationView animationView, int state) {
        if (animationView != null) {
            switch (state) {
                case 0:
                    // Pause and play are guarded by isAnimating, so repeating the same state does
                    // nothing.
                    if (animationView.isAnimating()) {
                        animationView.pauseAnimation();
                    }
                    break;
                case 1:
                    if (!animationView.isAnimating()) {
                        animationView.playAnimation();
                    }
                    break;
                case 2:
                    // Cancel always runs and rewinds to the first frame, so a later play starts
                    // from the beginning.
                    animationView.cancelAnimation();
                    animationView.setProgress(0f);
                    break;
                default:
                    break;
            }
        }
    }
}
