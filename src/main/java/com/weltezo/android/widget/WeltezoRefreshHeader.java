/*
 * Pull-to-refresh header for the SmartRefreshLayout API, showing a Lottie animation. Entering the
 * pull-down state restarts an intro animator that scales the animation view up from zero while
 * turning it twice. When that animator ends, it starts the Lottie playback, and onFinish stops
 * both. Drag offsets are forwarded to an optional MovingListener; the remaining callbacks do
 * nothing.
 */
package com.weltezo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.airbnb.lottie.LottieAnimationView;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/**
 * 刷新控件
 */

public class WeltezoRefreshHeader extends LinearLayout implements RefreshHeader {

    private LottieAnimationView mLottieAnimationView;
    private Animator mAnimator;
    private MovingListener mMovingListener;

    public WeltezoRefreshHeader(Context context) {
        this(context, null);
    }

    public WeltezoRefreshHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeltezoRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_weltezo_refresh_header, this);

        mLottieAnimationView = this.findViewById(R.id.refresh_lottie);
        // Built after the lookup because the animator targets mLottieAnimationView; it is created
        // once and reused on every pull.
        mAnimator = getAnimator();

    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // FixedBehind keeps the header still behind the content while the content is pulled over
        // it.
        return SpinnerStyle.FixedBehind;
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {
        //开始初始化
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        //正在移动
        if (mMovingListener != null) {
            // Only offset and maxDragHeight are passed on; with no listener set, the move is
            // ignored.
            mMovingListener.onMoving(offset, maxDragHeight);
        }
    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
        //开始释放
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
        //释放的时候会执行此方法
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        // Cancelling a started AnimatorSet also fires onAnimationEnd, whose listener starts Lottie
        // playback, so the Lottie cancel has to come after this.
        mAnimator.cancel();
        mLottieAnimationView.cancelAnimation();
        // Handed back to the refresh layout as this header's finish time in milliseconds.
        return 100;
    }

    @Override
    public void setPrimaryColors(int... colors) {

    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        //刷新状态被改变
        AppLogger.log("oldState = %s,newState = %s", oldState.name(), newState.name());
        // Only the pull-down state restarts the intro. Cancelling before starting makes a repeated
        // pull begin again from scale 0 and rotation 0.
        if (newState == RefreshState.PullDownToRefresh) {
            mLottieAnimationView.cancelAnimation();
            mAnimator.cancel();
            mAnimator.start();
        }
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        //不支持横向拖动
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    private Animator getAnimator() {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mLottieAnimationView, View.SCALE_X, 0, 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mLottieAnimationView, View.SCALE_Y, 0, 1);
        // 720 degrees is two full turns, played together with the scale-up over 1500 ms.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(mLottieAnimationView, View.ROTATION, 0, 720);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1500L);
        animatorSet.playTogether(scaleX, scaleY, rotation);
        animatorSet.setInterpolator(EaseInterpolators.D);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Runs on a normal end and also on cancel, since cancel reports the end to
                // listeners.
                mLottieAnimationView.playAnimation();
            }
        });
        return animatorSet;
    }


    /**
     * 拉动监听器
     */
    public void setMovingListener(MovingListener movingListener) {
        this.mMovingListener = movingListener;
    }

    public interface MovingListener {
        /**
         * 拖拽监听
         *
         * @param offset       偏移
         * @param maxDragHeight 最大拖拽高度
         */
        void onMoving(int offset, int maxDragHeight);
    }
}
