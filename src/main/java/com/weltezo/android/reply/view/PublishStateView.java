/*
 * Shows a publish state as an icon or a Lottie animation in one of four states, chosen through
 * updateState. init reads the styled attributes once and asserts that a loading animation and an
 * error icon are given. It then captures the starting background and shows the initial state, and
 * preload warms the Lottie cache with the names init stored. Entering done schedules
 * mWhenFinishedAction after mDoneLingerTime. The error state is the only one that swaps the
 * background, and the other states put the captured one back.
 */
package com.weltezo.android.reply.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.au.beldelix.scheduling.Asserts;
import com.weltezo.android.AppStyleables.Styleable;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.widget.lottie.LottieCompositionCache;
import com.weltezo.android.widget.lottie.LottieViewSwitcher;

/**
 * 显示评论的发布状态的 View <br />
 * {@link LottieViewSwitcher}
 */
public class PublishStateView extends LottieViewSwitcher {

    /**
     * Default time in ms that the done state stays before the finish action runs; it is used only
     * when a done animation is configured.
     */
    private static final int DEF_LINGER_TIME = 2000;

    private ColorStateList mInitialIconTint;
    private int mInitialIconResId;
    private int mErrorIconResId;

    private String mLoadingLottieAssetName;
    private int mDoneLingerTime;
    private String mDoneLottieAssetName;
    private ColorStateList mDoneTint;

    private int mErrorBackgroundResId;
    private ColorStateList mErrorTint;
    private ColorStateList mLoadingTint;
    private boolean mCircleBackground;

    private WhenFinished mWhenFinished;
    /**
     * Background the view had when init ran, put back when a later state follows the error state.
     */
    private Drawable mInitialBackgroundDrawable;
    /**
     * Runs mDoneLingerTime ms after the done state is shown; any later updateState cancels it.
     */
    private final Runnable mWhenFinishedAction = () -> {
        if (mWhenFinished == WhenFinished.hide) {
            setVisibility(GONE);
        } else if (mWhenFinished == WhenFinished.toInitial) {
            setToInitial();
        }
    };

    /**
     * How the view ends after the done linger. mValue is the attribute value and must equal the
     * ordinal, because init looks the constant up with values()[...].
     */
    enum WhenFinished {
        hide(0),
        toInitial(1),
        doNothing(2),;

        private int mValue;

        WhenFinished(int value) {
            mValue = value;
        }
    }

    public PublishStateView(Context context) {
        super(context);
    }

    /**
     * Only this constructor preloads animations; the context-only one does not. preload reads the
     * asset names that init stores, so they must be set before it runs.
     */
    public PublishStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preload();
    }

    @Override
    protected void init(AttributeSet attrs) {
        super.init(attrs);
        Resources.Theme theme = getContext().getTheme();
        TypedArray a = theme.obtainStyledAttributes(
                attrs, Styleable.PublishStateView, 0, 0);

        // initial
        mInitialIconResId = a.getResourceId(7, 0);
        mInitialIconTint = a.getColorStateList(8);

        // loading
        mLoadingLottieAssetName = a.getString(9);
        mLoadingTint = a.getColorStateList(10);
        Asserts.checkTrue(!TextUtils.isEmpty(mLoadingLottieAssetName), "必须指定一个loading Lottie");

        // done
        mDoneLottieAssetName = a.getString(2);
        mDoneTint = a.getColorStateList(3);
        boolean hasDoneLottie = !TextUtils.isEmpty(mDoneLottieAssetName);
        // The linger defaults to 2000 ms with a done animation and to 0 without one; an explicit
        // attribute value replaces either default.
        mDoneLingerTime = hasDoneLottie ? DEF_LINGER_TIME : 0;
        mDoneLingerTime = a.getInt(1, mDoneLingerTime);

        // error
        mErrorIconResId = a.getResourceId(5, 0);
        mErrorTint = a.getColorStateList(6);
        Asserts.checkTrue(mErrorIconResId > 0, "必须指定给一个错误标示");
        mErrorBackgroundResId = a.getResourceId(4, 0);
        mCircleBackground = a.getBoolean(0, true);

        // when finish
        WhenFinished defWhenFinished = mDoneLingerTime > 0 && hasDoneLottie
                ? WhenFinished.toInitial : WhenFinished.hide;
        // The default is toInitial only with a done animation and a positive linger, and hide
        // otherwise. For example, no done animation and no attributes give a linger of 0 and hide,
        // so done turns the view GONE at once. The attribute indexes values() by ordinal, so a
        // number outside 0..2 throws ArrayIndexOutOfBoundsException.
        mWhenFinished = WhenFinished.values()[a.getInt(11, defWhenFinished.mValue)];

        a.recycle();

        // Read before any state is shown, so it holds the background from before any error
        // background was set.
        mInitialBackgroundDrawable = getBackground();
        setToInitial();
    }

    private void preload() {
        LottieCompositionCache.getInstance().preload(
                getContext(),
                mLoadingLottieAssetName);

        if (!TextUtils.isEmpty(mDoneLottieAssetName)) {
            LottieCompositionCache.getInstance().preload(
                    getContext(),
                    mDoneLottieAssetName);
        }
    }

    /**
     * States: 0 initial, 1 publishing, 2 done, 3 error; any other value leaves the view unchanged
     * but for cancelling a pending finish.
     */
    public void updateState(int state) {
        // Removing first matters: after done then publishing, the old callback would otherwise
        // hide or reset the view mid-publish once the linger elapsed.
        removeCallbacks(mWhenFinishedAction);
        switch (state) {
            case 0:
                setToInitial();
                break;
            case 1:
                setToPublishing();
                break;
            case 2:
                setToDone();
                break;
            case 3:
                setToError();
                break;
        }
    }

    private void setToInitial() {
        // Without an initial icon the view goes GONE. With one, visibility is left as it is, so a
        // view hidden earlier stays hidden.
        boolean hasIcon = mInitialIconResId > 0;
        if (hasIcon) {
            setTint(mInitialIconTint);
            setImageResource(mInitialIconResId);
        } else {
            setVisibility(GONE);  // 没有设置显示，就隐藏
        }
        if (hasIcon)
            restoreBackground();
    }

    /**
     * Only the error state replaces the background, and only when an error background is set, so
     * restoring is skipped otherwise.
     */
    private void restoreBackground() {
        if (mErrorBackgroundResId > 0)
            setBackground(mInitialBackgroundDrawable);
    }

    private void setToPublishing() {
        setVisibility(VISIBLE);
        restoreBackground();
        if (!TextUtils.isEmpty(mLoadingLottieAssetName)) {
            setTint(mLoadingTint);
            setAnimation(mLoadingLottieAssetName, true);
        }
    }

    private void setToDone() {
        setVisibility(VISIBLE);
        restoreBackground();
        if (!TextUtils.isEmpty(mDoneLottieAssetName)) {
            setTint(mDoneTint);
            setAnimation(mDoneLottieAssetName);
        }
        // Scheduled even with a linger of 0, in which case the finish action runs as soon as the
        // main queue reaches it.
        postDelayed(mWhenFinishedAction, mDoneLingerTime);
    }

    private void setToError() {
        setVisibility(VISIBLE);
        if (mErrorBackgroundResId > 0) {
            // Setting a background resource can replace the padding with the drawable's own
            // padding, so the four values are saved and put back afterwards.
            int startPadding = getPaddingStart();
            int endPadding = getPaddingEnd();
            int topPadding = getPaddingTop();
            int bottomPadding = getPaddingBottom();
            setBackgroundResource(mErrorBackgroundResId);
            if (mCircleBackground)
                DrawableUtils.applyDefaultCornerRadius(this);
            setPadding(startPadding, topPadding, endPadding, bottomPadding);
        }
        if (mErrorIconResId > 0) {
            setTint(mErrorTint);
            setImageResource(mErrorIconResId);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reapplied after every measure so that whatever background the current state set also
        // gets the default corner radius.
        if (mCircleBackground)
            DrawableUtils.applyDefaultCornerRadius(this);
    }
}
