/*
 * Frame layout that hosts a ViewPager and a dot indicator, finds both by id after inflation, and
 * advances pages automatically using a main-thread Handler. AutoScrollTask moves to the next page
 * every mScrollDuration ms and reposts itself while the view is shown. Drags stop it through the
 * scroll-state listener, and it resumes when the pager is idle. Attach and visibility callbacks
 * restart it, and detach stops it. The first start replaces the ViewPager's private scroller by
 * reflection, so slides use a fixed duration with cubic ease-in-out. setAdapter passes the real
 * item count to the indicator.
 */
package com.draratro.android.widget.banner;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.weltezo.android.AppStyleables;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;

import java.lang.reflect.Field;

public class BannerView extends FrameLayout {

    private int pageMargin = 0;

    private ViewPager mViewPager;
    private BannerViewIndicator indicator;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private AutoScrollTask mScrollTask;
    private View mRootView;
    /**
     * Delay between automatic page changes, in ms.
     */
    private long mScrollDuration = 2500;
    /**
     * Length of each page slide once the custom scroller is installed.
     */
    private long mAnimDuration = 300;
    private boolean isAutoScroll = true;
    /**
     * Real item count; page positions are reduced modulo this value for the indicator.
     */
    int mCount;
    float pageHeight;
    float pageHeightRatio;

    private boolean scrollerSet = false;
    TransformCallback transformCallback;
    private static final String TAG = "BannerView";

    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    public BannerView(@NonNull Context context) {
        this(context, null);
    }

    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        initAttrs(context, attrs);
    }


    private void initAttrs(Context context, AttributeSet attrs) {
        // Attributes are read by index from the BannerView styleable, and each default is the
        // field's current value.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppStyleables.Styleable.BannerView);
        pageMargin = typedArray.getDimensionPixelOffset(3, pageMargin);
        mScrollDuration = typedArray.getInteger(4, (int) mScrollDuration);
        mAnimDuration = typedArray.getInteger(0, (int) mAnimDuration);
        isAutoScroll = typedArray.getBoolean(1, isAutoScroll);
        pageHeightRatio = typedArray.getFloat(2, pageHeightRatio);

        typedArray.recycle();
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();

    }

    private void initView() {
        mRootView = this;
        // The layout must contain children with these ids. This runs from onFinishInflate, so the
        // view only works when inflated with them.
        mViewPager = mRootView.findViewById(R.id.view_pager);
        indicator = mRootView.findViewById(R.id.indicator);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Avoids a modulo by zero before any items are known.
                if (mCount == 0) {
                    indicator.setPosition(position);
                } else {
                    indicator.setPosition(position % mCount);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 0 is the idle scroll state. Any drag or settle cancels the pending move, and
                // going idle posts a new one with the full delay, including after each automatic
                // move.
                if (state == 0) {
                    if(isAutoScroll) {
                        startAutoScroll();
                    }
                } else {
                    stopAutoScroll();
                }
            }
        });
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The task exists only after the first attach, so start and stop calls made earlier do
        // nothing.
        if (mScrollTask == null) {
            mScrollTask = new AutoScrollTask();
        }
        if (isAutoScroll) {
            startAutoScroll();
        }
    }

    public float getPagerHeight() {
        return pageHeight;
    }


    public void setAnimationScroll(int animationDuration) {
        // Installed once. scrollerSet is set even when reflection fails, so installation is not
        // retried.
        if (!scrollerSet) {
            Field mScroller = null;
            try {
                // Reads ViewPager's private mScroller field by name.
                mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                mViewPager.setDrawingCacheEnabled(true);
                mViewPager.setAlwaysDrawnWithCacheEnabled(true);
                Scroller scroller = new Scroller(getContext(), new EaseInOutCubicInterpolator()) {
                    @Override
                    public void startScroll(int startX, int startY, int dx, int dy) {
                        // Both overloads ignore the requested duration and use animationDuration,
                        // so every pager scroll takes the same time.
                        super.startScroll(startX, startY, dx, dy, animationDuration);
                    }

                    @Override
                    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                        super.startScroll(startX, startY, dx, dy, animationDuration);
                    }

                };
                mScroller.set(mViewPager, scroller);
            } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
            }
            scrollerSet = true;
        }
    }


    public ViewPager getViewPager() {
        return mViewPager;
    }

    public void setAdapter(PagerAdapter adapter) {
        mViewPager.setAdapter(adapter);
        // Other adapters use their page count. For BannerBaseAdapter the real item count replaces
        // the looping count.
        mCount = adapter.getCount();
        if (adapter instanceof BannerBaseAdapter) {
            mCount = ((BannerBaseAdapter<?>) adapter).getRealCount();
            ((BannerBaseAdapter<?>) adapter).setPageHeight(pageHeight);
        }
        indicator.setCount(mCount);
        indicator.setPosition(0);
    }

    public void startAutoScroll() {
        if (mScrollTask == null) {
            return;
        }
        // Starts only when this view, its ancestors and its window are all visible; otherwise a
        // later visibility callback starts it.
        if (isShown() && getWindowVisibility() == VISIBLE) {
            mScrollTask.start();
            // The custom scroller is installed on the first successful start, not when the adapter
            // is set.
            setAnimationScroll((int) mAnimDuration);
        }
    }


    public void stopAutoScroll() {
        if (mScrollTask == null) {
            return;
        }
        mScrollTask.stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }

    public void resetCurrentPosition(int count) {
        // A count of 0 is ignored, which keeps mCount usable as a modulo divisor. The adapter and
        // current page are not touched.
        if (count == 0) {
            return;
        }
        indicator.setCount(count);
        mCount = count;
    }


    public void setScrollDuration(long mScrollDuration) {
        this.mScrollDuration = mScrollDuration;
    }

    public void setAnimDuration(long mAnimDuration) {
        this.mAnimDuration = mAnimDuration;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only VISIBLE restarts scrolling. Other values leave the task posted, but run() stops
        // reposting once the view is no longer shown.
        if (visibility == View.VISIBLE) {
            startAutoScroll();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            startAutoScroll();
        }
    }


    public void setTransformCallback(TransformCallback callback) {
        transformCallback = callback;
    }

    interface TransformCallback {
        boolean onScaleChanged(View view, float scale);

        boolean onAlphaChanged(View view, float alpha);
    }

    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_ALPHA = 0.6f;
        private static final float MIN_SCALE = 0.95f;
        private static final float MAX_ROTATE_Y = 15.0f;

        @Override
        public void transformPage(View view, float position) {
            AppLogger.log(TAG , String.valueOf(position));
            if (position < -1) {
                view.setAlpha(0);

            } else if (position <= 1) {
                // position is the page's offset from center: 0 is centered and ±1 is one page
                // away. For position 0.5: scale max(0.95, 0.5) = 0.95, alpha 0.6, rotationY -7.5°,
                // and translationX of minus half of one fifteenth of the screen width.
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                view.setTranslationX(-((float) (ScreenUtils.getScreenWidth() / 15)) * position);
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                // Maps scale 0.95..1 linearly onto alpha 0.6..1.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
                view.setRotationY(-position * MAX_ROTATE_Y);

            } else {
                view.setAlpha(0);

            }
        }


    }


    private class EaseInOutCubicInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            // The first half of the input range is 0.5·(2t)³ and the second half mirrors it.
            // t=0.25 gives 0.0625, t=0.5 gives 0.5 and t=0.75 gives 0.9375.
            float pct = input / 0.5f;
            if (pct < 1f) {
                return 0.5f * pct * pct * pct;
            }
            pct -= 2f;
            return 0.5f * ((pct) * pct * pct + 2f);
        }
    }

    private class AutoScrollTask implements Runnable {
        boolean running = false;

        @Override
        public void run() {
            if (BannerView.this.isShown() && BannerView.this.getWindowVisibility() == View.VISIBLE) {
                int index = mViewPager.getCurrentItem();
                if (mViewPager.getAdapter() != null) {
                    // Wraps to the first page after the last one. This is reached only when the
                    // adapter reports a finite count.
                    if(index == mViewPager.getAdapter().getCount() - 1) {
                        mViewPager.setCurrentItem(0);
                    } else {
                        mViewPager.setCurrentItem(++ index);
                    }
                }
                // Reposts only while shown, so once the view is hidden the chain ends until a
                // visibility or scroll-state callback restarts it.
                mHandler.postDelayed(this, mScrollDuration);
            }
        }

        void start() {
            running = true;
            // Removing pending runs first means repeated start calls never stack several timers.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, mScrollDuration);
        }

        void stop() {
            running = false;
            mHandler.removeCallbacks(this);
        }
    }


}
