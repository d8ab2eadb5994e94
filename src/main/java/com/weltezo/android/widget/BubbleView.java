/*
 * Animates small bubbles rising from the bottom of the view while fading in and out. A pool of
 * BubbleItem records, sized by the bubble scale, holds each bubble's drawable, bounds, alpha and
 * visibility; ShowBubbleRunnable starts one animator set per item through showBubble, whose update
 * listeners write into that item, and each set starts a fresh one for the same index when it ends.
 * Drawing runs apart from the animators: while isBubbleAnimStart is set, mRefreshRunnable
 * invalidates every 16 ms and onDraw paints the visible items. startBubbleAnim starts both loops,
 * and stopBubbleAnim or detaching clears the flag and cancels them.
 */
package com.weltezo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import com.weltezo.android.AppStyleables;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class BubbleView extends View {

    private static final int REFRESH_INTERVAL = 16;
    private static final int DEFAULT_BUBBLE_SHOW_ALPHA_DURATION = 1000;
    private static final int DEFAULT_BUBBLE_MIN_RADIO = ScreenUtils.dpToPx(0.75f);
    private static final int DEFAULT_BUBBLE_MAX_RADIO = ScreenUtils.dpToPx(0.75f);
    private static final int DEFAULT_BUBBLE_COLOR = Color.WHITE;
    private static final int DEFAULT_BUBBLE_SCALE = 0;
    private static final int DEFAULT_LITTLE_THREAD_COUNT = 5;
    private static final int DEFAULT_MEDIUM_THREAD_COUNT = 7;
    private static final int DEFAULT_LARGE_THREAD_COUNT = 9;
    private static final int DEFAULT_RISE_MAX_DURATION = 8000;
    private static final int DEFAULT_RISE_MIN_DURATION = 5000;
    private static final int DEFAULT_START_DELAY_MIN = 50;
    private static final int DEFAULT_START_DELAY_MAX = 2000;
    private int mBubbleScale = DEFAULT_BUBBLE_SCALE;
    private int mBubbleColor = DEFAULT_BUBBLE_COLOR;
    private int mRiseMaxDuration = DEFAULT_RISE_MAX_DURATION;
    private int mRiseMinDuration = DEFAULT_RISE_MIN_DURATION;
    private int mBubbleMaxRadio = DEFAULT_BUBBLE_MAX_RADIO;
    private int mBubbleMinRadio = DEFAULT_BUBBLE_MIN_RADIO;
    private int mMinMarginStart;
    private int mMaxMarginStart;
    private Handler mHandler = new Handler();
    private Random mRandom;
    private CopyOnWriteArrayList<BubbleItem> mBubbleList;
    private ShowBubbleRunnable mShowBubbleRunnable;
    private boolean isBubbleAnimStart;
    /**
     * The runnable reschedules itself only while the flag is set, so clearing isBubbleAnimStart
     * ends the redraw loop after at most one more invalidate.
     */
    Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (isBubbleAnimStart) {
                mHandler.postDelayed(this, REFRESH_INTERVAL);
            }
        }
    };

    public BubbleView(Context context) {
        super(context);
        init(null, 0);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        culMarginStartValue();
    }

    private void init(AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = null;
            try {
                a = getContext().obtainStyledAttributes(attrs, AppStyleables.Styleable.BubbleView, defStyle, 0);
                // Index 0 of the styled set is the tint colour and index 1 the scale; both are
                // read before the pool is first filled, so the first fill uses them.
                mBubbleColor = a.getColor(0, DEFAULT_BUBBLE_COLOR);
                mBubbleScale = a.getInt(1, DEFAULT_BUBBLE_SCALE);
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }
        mRandom = new Random();
        mBubbleList = new CopyOnWriteArrayList<>();
        updateBubbleList();
    }

    private void updateBubbleList() {
        // The difference between the current pool size and the scale's target count decides the
        // change: a positive value removes that many items from the end, a negative one adds that
        // many, and an unknown scale leaves the pool alone; an empty pool at MEDIUM gives 0 - 7 =
        // -7, so seven items are added.
        int bubbleScale = mBubbleList.size();
        switch (mBubbleScale) {
            case BubbleScale.LITTLE:
                bubbleScale -= DEFAULT_LITTLE_THREAD_COUNT;
                break;
            case BubbleScale.MEDIUM:
                bubbleScale -= DEFAULT_MEDIUM_THREAD_COUNT;
                break;
            case BubbleScale.LARGE:
                bubbleScale -= DEFAULT_LARGE_THREAD_COUNT;
                break;
            default:
                bubbleScale = 0;
                break;
        }
        if (bubbleScale > 0) {
            do {
                if (mBubbleList == null || mBubbleList.isEmpty()) {
                    break;
                }
                mBubbleList.remove(mBubbleList.size() - 1);
            } while (--bubbleScale > 0);
        } else if (bubbleScale < 0) {
            do {
                BubbleItem item = new BubbleItem();
                item.drawable = DrawableUtils.tintDrawable(R.drawable.ic_bubble, mBubbleColor);
                mBubbleList.add(item);
                // While running, each added item reposts the show runnable, whose run cancels
                // every current set and starts one per item, so new bubbles join at once.
                if (isBubbleAnimStart) {
                    startAnimRunnable();
                }
            } while (++bubbleScale < 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isBubbleAnimStart) {
            drawBubbles(canvas);
        }
    }

    private void drawBubbles(Canvas canvas) {
        int bubbleSize = mBubbleList.size();
        for (int i = 0; i < bubbleSize; i++) {
            BubbleItem item = mBubbleList.get(i);
            // Only items between their set's start and end callbacks are drawn, with the alpha and
            // bounds the update listeners last wrote.
            if (item.visible) {
                Drawable drawable = item.drawable;
                drawable.setAlpha(item.alpha);
                drawable.setBounds(item.x, item.y, item.x + item.width, item.y + item.height);
                drawable.draw(canvas);
            }
        }
    }

    private void startAnimRunnable() {
        if (mShowBubbleRunnable == null) {
            mShowBubbleRunnable = new ShowBubbleRunnable();
        }
        if (mHandler != null) {
            mHandler.post(mShowBubbleRunnable);
        }
    }

    private BubbleAnimation showBubble(final int index) {
        // Radius is uniform in [mBubbleMinRadio, mBubbleMaxRadio] and the left edge uniform in
        // [mMinMarginStart, mMaxMarginStart]; Random.nextInt needs a positive bound, so each
        // maximum must not be below its minimum.
        final int radius = mRandom.nextInt(mBubbleMaxRadio - mBubbleMinRadio + 1) + mBubbleMinRadio;
        int startX = mRandom.nextInt(mMaxMarginStart - mMinMarginStart + 1) + mMinMarginStart;
        final BubbleItem item = mBubbleList.get(index);
        item.x = startX;
        item.y = getHeight();
        item.width = radius * 2;
        item.height = item.width;
        // Rise time is picked in whole seconds upward from the minimum: with the defaults (8000 -
        // 5000) / 1000 + 1 = 4, so nextInt gives 0 to 3 and the duration is 5000, 6000, 7000 or
        // 8000 ms.
        final int riseDuration = (mRandom.nextInt((mRiseMaxDuration - mRiseMinDuration) / 1000 + 1) * 1000)
                + mRiseMinDuration;

        ValueAnimator showAlpha = ValueAnimator.ofInt(0, 204);
        showAlpha.setDuration(DEFAULT_BUBBLE_SHOW_ALPHA_DURATION);
        showAlpha.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                item.alpha = (int) animation.getAnimatedValue();
            }
        });
        ValueAnimator hideAlpha = ValueAnimator.ofInt(204, 0);
        // The fade-out takes the rest of the rise, so fade-in plus fade-out equals riseDuration
        // and alpha reaches 0 as the rise ends; the rise must be at least 1000 ms, since
        // ValueAnimator rejects a negative duration.
        hideAlpha.setDuration(riseDuration - DEFAULT_BUBBLE_SHOW_ALPHA_DURATION);
        hideAlpha.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                item.alpha = (int) animation.getAnimatedValue();
            }
        });
        AnimatorSet alphaSet = new AnimatorSet();
        alphaSet.playSequentially(showAlpha, hideAlpha);

        // The bubble's top starts at the bottom padding edge and ends one diameter below the top
        // padding.
        final int startY = getHeight() - getPaddingBottom();
        ValueAnimator translateY = ValueAnimator
                .ofInt(startY, getPaddingTop() + (radius * 2));
        translateY.setDuration(riseDuration);
        translateY.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                item.y = (int) animation.getAnimatedValue();
            }
        });

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.playTogether(alphaSet, translateY);
        animationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                item.visible = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                item.visible = false;
                if (isBubbleAnimStart && index < mBubbleList.size()) {
                    BubbleAnimation bubbleAnimation = showBubble(index);
                    if (mShowBubbleRunnable != null) {
                        mShowBubbleRunnable.replaceAnimation(index, bubbleAnimation);
                    }
                }
            }
        });
        // The delay is 50 to 2050 ms, because nextInt(2001) yields 0 to 2000 before the minimum is
        // added, which staggers bubbles started together.
        animationSet.setStartDelay(mRandom.nextInt(DEFAULT_START_DELAY_MAX + 1) + DEFAULT_START_DELAY_MIN);
        animationSet.start();
        return (new BubbleAnimation(animationSet, riseDuration));
    }

    private void removeShowBubbleCallbacks() {
        if (mShowBubbleRunnable != null) {
            mHandler.removeCallbacks(mShowBubbleRunnable);
            mShowBubbleRunnable.cancelAnimations();
        }
        mHandler.removeCallbacks(mRefreshRunnable);
    }

    /**
     * The lower bound is one maximum diameter plus 20dp from the left edge; the upper bound
     * subtracts both paddings, the same diameter and 20dp from the width.
     */
    private void culMarginStartValue() {
        mMinMarginStart = 2 * mBubbleMaxRadio + ScreenUtils.dpToPx(20f);
        mMaxMarginStart =
                getWidth() - getPaddingStart() - getPaddingEnd() - 2 * mBubbleMaxRadio - ScreenUtils.dpToPx(20f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isBubbleAnimStart = false;
        removeShowBubbleCallbacks();
    }

    public void setBubbleScale(int bubbleScale) {
        this.mBubbleScale = bubbleScale;
        updateBubbleList();
    }

    public void setBubbleColor(@ColorInt int color) {
        this.mBubbleColor = color;
        for (BubbleItem item : mBubbleList) {
            item.drawable = DrawableUtils.tintDrawable(R.drawable.ic_bubble, mBubbleColor);
        }
        invalidate();
    }

    public void setRiseMaxDuration(int duration) {
        this.mRiseMaxDuration = duration;
    }

    public void setRiseMinDuration(int duration) {
        this.mRiseMinDuration = duration;
    }

    public void setBubbleMaxRadio(int radio) {
        this.mBubbleMaxRadio = radio;
        culMarginStartValue();
    }

    public void setBubbleMinRadio(int radio) {
        this.mBubbleMinRadio = radio;
    }

    /**
     * The show runnable is posted, not run, so the flag below is already set when it runs and end
     * callbacks will start new bubbles.
     */
    public void startBubbleAnim() {
        startAnimRunnable();
        isBubbleAnimStart = true;
        mHandler.post(mRefreshRunnable);
    }

    public void stopBubbleAnim() {
        isBubbleAnimStart = false;
        removeShowBubbleCallbacks();
        // The view redraws once with the flag cleared, so onDraw paints no bubbles.
        postInvalidate();
    }

    class ShowBubbleRunnable implements Runnable {
        private CopyOnWriteArrayList<BubbleAnimation> animations =
                new CopyOnWriteArrayList<BubbleAnimation>();

        @Override
        public void run() {
            // Existing sets are cancelled first, so reposting this runnable restarts the whole
            // pool instead of doubling it.
            cancelAnimations();
            for (int i = 0; i < mBubbleList.size(); i++) {
                BubbleAnimation bubbleAnimation = showBubble(i);
                animations.add(bubbleAnimation);
            }
        }

        public void replaceAnimation(int index, BubbleAnimation newAnimation) {
            // An index beyond the tracked list means it was cleared or is shorter, so the new set
            // is cancelled without its listeners to end that bubble's loop.
            if (animations.size() >= index + 1) {
                animations.remove(index);
                animations.add(index, newAnimation);
            } else {
                newAnimation.animatorSet.removeAllListeners();
                newAnimation.animatorSet.cancel();
            }
        }

        public void cancelAnimations() {
            if (animations == null || animations.isEmpty()) {
                return;
            }
            for (BubbleAnimation bubbleAnimation : animations) {
                if (bubbleAnimation.animatorSet != null) {
                    // Listeners are removed before cancel because cancelling an animator set also
                    // fires onAnimationEnd, which would otherwise start the bubble again.
                    bubbleAnimation.animatorSet.removeAllListeners();
                    bubbleAnimation.animatorSet.cancel();
                }
            }
            animations.clear();
        }
    }

    class BubbleAnimation {
        public AnimatorSet animatorSet;
        public long duration;

        public BubbleAnimation(AnimatorSet animatorSet, long duration) {
            this.animatorSet = animatorSet;
            this.duration = duration;
        }
    }

    class BubbleItem {
        Drawable drawable;
        int x;
        int y;
        int width;
        int height;
        int alpha;
        boolean visible;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BubbleScale {
        /**
         * Values for the scale attribute and setBubbleScale; LITTLE, MEDIUM and LARGE map to 5, 7
         * and 9 bubbles, and LITTLE is the default.
         */
        int LITTLE = 0;
        int MEDIUM = 1;
        int LARGE = 2;
    }
}
