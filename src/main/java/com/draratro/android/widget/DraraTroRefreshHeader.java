/*
 * Drives a supplied ProgressBar as a pull-to-refresh header for a SmartRefresh layout. While the
 * user drags, the bar's progress follows the pull percentage. On each state change, the static
 * helpers reset, spin, fill or hide the bar. The header view draws nothing itself and reports the
 * FixedBehind spinner style. onStateChanged records the latest state, and onMoving reads it to
 * stop drag-driven progress once a refresh is released, running or finishing. Drag offsets are
 * also passed to an optional MovingListener.
 */
package com.draratro.android.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.draratro.android.log.AppLogger;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class DraraTroRefreshHeader extends View implements RefreshHeader {

    private ProgressBar mProgressBar;
    /**
     * Last state seen by onStateChanged. It is null until the first change, and onMoving treats
     * null like any pre-release state.
     */
    private RefreshState mRefreshState;

    public DraraTroRefreshHeader(Context context) {
        this(context, null);
    }

    public DraraTroRefreshHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraraTroRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        return SpinnerStyle.FixedBehind;
    }

    @Override
    public void setPrimaryColors(int... colors) {
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        // Progress follows the drag only before release; after that the spin and fill animations
        // own the bar.
        if (mRefreshState != RefreshState.Refreshing
            && mRefreshState != RefreshState.RefreshReleased
            && mRefreshState != RefreshState.RefreshFinish) {
            if (mProgressBar != null) {
                // percent can exceed 1 on over-drag, so it is capped. With max 100, percent 0.45
                // gives 45 and percent 1.3 gives 100.
                mProgressBar.setProgress((int) (mProgressBar.getMax() * Math.min(1, percent)));
            }
        }
        // The listener runs in every state, including while refreshing.
        if (mMovingListener != null) {
            mMovingListener.onMoving(offset, maxDragHeight);
        }
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        AppLogger.log("oldState = %s,newState = %s", oldState.name(), newState.name());
        // Stored before the bar is updated, so onMoving calls that follow see the new state.
        mRefreshState = newState;
        if (mProgressBar != null) {
            // States not listed here leave the bar unchanged. With no ProgressBar set, a state
            // change is only logged and recorded.
            switch (newState) {
                case PullDownToRefresh:
                    showRefreshBegin(mProgressBar);
                    break;
                case Refreshing:
                case RefreshReleased:
                    animateRefreshing(mProgressBar);
                    break;
                case RefreshFinish:
                    animateRefreshFinished(mProgressBar, null);
                    break;
                case PullDownCanceled:
                case None:
                    hideRefresh(mProgressBar);
                    break;
            }
        }
    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        //刷新结束,返回延时时间,继续执行动画
        return 100;
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
    }

    /**
     * Resets the bar for a new pull. clearAnimation removes any leftover rotation so
     * animateRefreshing can start again, since it refuses while an animation is attached. Progress
     * 0 lets onMoving fill the bar from empty.
     */
    public static void showRefreshBegin(ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setAlpha(1);
            progressBar.clearAnimation();
            progressBar.setProgress(0);
        }
    }

    public static void animateRefreshing(ProgressBar progressBar) {
        // The getAnimation() check means the Refreshing call after RefreshReleased keeps the
        // running rotation instead of starting a second one.
        if (progressBar != null && progressBar.getAnimation() == null) {
            progressBar.setVisibility(View.VISIBLE);
            // A full bar is cut back to 20 before spinning; a partly filled bar keeps its
            // progress.
            if (progressBar.getProgress() == progressBar.getMax()) {
                progressBar.setProgress(20);
            }
            // Pivots at the view's own center and turns once every 1500 ms, restarting until
            // clearAnimation removes it.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5F);
            rotateAnimation.setDuration(1500);
            rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
            rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
            progressBar.startAnimation(rotateAnimation);
        }
    }

    public static void animateRefreshFinished(ProgressBar progressBar, Animator.AnimatorListener
        listener) {
        if (progressBar != null) {
            // Animates the "progress" property by name through setProgress, from the current value
            // up to max over 400 ms. Any rotation started by animateRefreshing keeps running.
            ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progressBar.getMax());
            animator.setDuration(400);
            if (listener != null) {
                animator.addListener(listener);
            }
            animator.start();
        }
    }

    public static void hideRefresh(ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            // GONE also takes the bar out of layout. Clearing the animation lets the next
            // animateRefreshing start a fresh spin.
            progressBar.clearAnimation();
        }
    }

    private MovingListener mMovingListener;

    public void setMovingListener(MovingListener listener) {
        mMovingListener = listener;
    }

    /**
     * Receives each drag offset and the maximum drag height from onMoving.
     */
    public interface MovingListener {
        void onMoving(int offset, int maxDragHeight);
    }
}
