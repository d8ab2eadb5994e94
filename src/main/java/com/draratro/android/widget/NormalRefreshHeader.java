/*
 * A pull-to-refresh header for SmartRefreshLayout that inflates a layout containing a progress bar
 * and stays fixed behind the content. Of the library callbacks, only onStateChanged does real
 * work: it logs each transition and stores the new state, and onFinish sets how long the finish
 * delay lasts. The static helpers take a ProgressBar argument and touch no instance state. They
 * drive any bar through begin, spinning, finish and hide in that order: showRefreshBegin resets
 * the bar, animateRefreshing spins it, animateRefreshFinished fills it and hideRefresh removes it.
 */
package com.draratro.android.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/**
 * 普通默认的Header
 */
public class NormalRefreshHeader extends LinearLayout implements RefreshHeader {

    /**
     * Looked up by id from the inflated layout in the constructor.
     */
    private ProgressBar mProgressBar;

    /**
     * Holds the latest state passed to onStateChanged, and is null until the first transition.
     */
    private RefreshState mRefreshState;

    public NormalRefreshHeader(Context context) {
        this(context, null);
    }

    public NormalRefreshHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NormalRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root adds the layout's contents directly into this header
        // before the progress bar is looked up.
        inflate(context, R.layout.layout_normal_refresh_header, this);
        mProgressBar = findViewById(R.id.pb_loading);
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // FixedBehind keeps the header in place while the content slides over it, rather than
        // moving the header with the drag.
        return SpinnerStyle.FixedBehind;
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        // Returning false tells the layout that this header does not handle horizontal drags,
        // which matches the empty onHorizontalDrag.
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) { }

    @Override
    public void setPrimaryColors(int... colors) { }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) { }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        if (mRefreshState != RefreshState.Refreshing && mRefreshState != RefreshState.RefreshReleased && mRefreshState != RefreshState.RefreshFinish) {
        }
    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) { }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) { }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        // SmartRefreshLayout treats the returned value as the delay in milliseconds before the
        // header starts to close after a refresh ends.
        return 100;
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        // Logs every transition by enum name before recording the new state.
        AppLogger.log("oldState = %s,newState = %s", oldState.name(), newState.name());
        mRefreshState = newState;
    }

    /**
     * 刷新加载开始，全部恢复原样
     *
     * @param progressBar ProgressBar
     */
    public static void showRefreshBegin(ProgressBar progressBar) {
        // Each helper accepts null and then does nothing. This one undoes hideRefresh and any
        // finish animation by making the bar visible and fully opaque, stopping its rotation and
        // setting progress to 0.
        if (progressBar != null) {
            progressBar.setVisibility(VISIBLE);
            progressBar.setAlpha(1f);
            progressBar.clearAnimation();
            progressBar.setProgress(0);
        }
    }

    /**
     * 正在刷新进度条启动
     *
     * @param progressBar ProgressBar
     */
    public static void animateRefreshing(ProgressBar progressBar) {
        // Because of the getAnimation() == null check, calling this again while the bar spins does
        // nothing; showRefreshBegin or hideRefresh must clear the animation first.
        if (progressBar != null && progressBar.getAnimation() == null) {
            progressBar.setVisibility(VISIBLE);
            // A bar left at its maximum by a previous animateRefreshFinished is set back to 20
            // before it starts spinning.
            if (progressBar.getProgress() == progressBar.getMax()) progressBar.setProgress(20);
            // Rotates 0 to 360 degrees around the bar's own center (0.5, 0.5 relative) once every
            // 1500 ms, restarting forever until the animation is cleared.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1500);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            progressBar.startAnimation(rotateAnimation);
        }
    }

    /**
     * 加载完成播放动画
     *
     * @param progressBar ProgressBar
     */
    public static void animateRefreshFinished(ProgressBar progressBar, Animator.AnimatorListener animatorListener) {
        if (progressBar != null) {
            // The "progress" property is animated through setProgress from the current value to
            // the maximum; for example, from 20 to 100 over 400 ms.
            ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progressBar.getMax());
            animator.setDuration(400);
            // The optional listener is attached before start so it receives the start and end
            // callbacks.
            if (animatorListener != null) animator.addListener(animatorListener);
            animator.start();
        }
    }

    /**
     * 隐藏刷新内容
     *
     * @param progressBar ProgressBar
     */
    public static void hideRefresh(ProgressBar progressBar) {
        if (progressBar != null) {
            // Clearing the infinite rotation also lets the guard in animateRefreshing pass on the
            // next refresh.
            progressBar.setVisibility(GONE);
            progressBar.clearAnimation();
        }
    }
}
