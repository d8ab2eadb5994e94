/*
 * A SmartRefreshLayout header that moves with the pull. It shows a random saying from the app's
 * init config and plays a Lottie animation. onStateChanged reacts only to edges: entering a
 * dragging state picks a new saying, entering an opening state starts the animation, and entering
 * a finishing state cancels it. onMoving rewinds the animation once the header is fully back at
 * rest.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.weltezo.android.util.CommonUtils;
import com.weltezo.android.widget.lottie.QrLottieAnimationView;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

import java.util.List;

/**
 * 犀牛头刷新
 */
public class ProverbRefreshHeader extends LinearLayout implements RefreshHeader {

    private TextView mTvProverb;
    private QrLottieAnimationView mLottieRhino;

    public ProverbRefreshHeader(Context context) {
        this(context, null);
    }

    public ProverbRefreshHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProverbRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_proverb_refresh_header, this);
        mTvProverb = findViewById(R.id.tv_proverb);
        mLottieRhino = findViewById(R.id.lottie_rhino);
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate moves the header together with the content as it is pulled.
        return SpinnerStyle.Translate;
    }

    @Override
    public void setPrimaryColors(int... colors) {
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int extendHeight) {
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int extendHeight) {
        // At zero offset with no drag in progress, the header is fully closed, so the animation is
        // rewound to its first frame for the next pull.
        if (!isDragging && offset == 0 && mLottieRhino != null) {
            mLottieRhino.setProgress(0f);
        }
    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int extendHeight) {
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int extendHeight) {
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        // Fires only on the change into a dragging state, so a saying is picked once per pull
        // rather than on every transition.
        if (!oldState.isDragging && newState.isDragging) {
            // isEmpty is called on the list directly, so famousSayingList must not be null.
            final List<String> famousSayingList = AppGlobals.getInitConfig().famousSayingList;
            // An empty list leaves the previous saying on screen.
            if (!famousSayingList.isEmpty()) {
                final String sayingText = famousSayingList.get(CommonUtils.nextRandomInt(famousSayingList.size()));
                mTvProverb.setText(sayingText);
            }
        }
        // Starts the animation only when the layout first enters an opening state.
        if (!oldState.isOpening && newState.isOpening) {
            mLottieRhino.playAnimation();
        }
        // Stops the animation as the finishing phase begins; onMoving later rewinds it to the
        // start.
        if (!oldState.isFinishing && newState.isFinishing) {
            mLottieRhino.cancelAnimation();
        }
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        // The library waits this many milliseconds after the refresh ends before closing the
        // header.
        return 100;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
    }
}
