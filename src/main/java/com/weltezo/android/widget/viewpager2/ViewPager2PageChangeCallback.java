/*
 * Corrects a settle that comes to rest on a page other than the current item. While settling, a
 * frame with zero offset at a position that differs from getCurrentItem is remembered. When
 * scrolling turns idle, the pager is moved to that position and onPageSelected is called for it.
 */
package com.weltezo.android.widget.viewpager2;

import androidx.viewpager2.widget.ViewPager2;

/**
 * 滑动停止时，若停下的位置与当前 item 不一致，则修正当前 item 并回调 onPageSelected
 */
public abstract class ViewPager2PageChangeCallback extends ViewPager2.OnPageChangeCallback {
    private ViewPager2 mViewPager2;
    /**
     * -1 means no correction is pending. It is reset after use, so each settle corrects at most
     * once.
     */
    private int mCorrectedPositionWhenIdle = -1;

    public ViewPager2PageChangeCallback(ViewPager2 viewPager2) {
        mViewPager2 = viewPager2;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        if (mViewPager2.getScrollState() == ViewPager2.SCROLL_STATE_SETTLING) {
            // Example: current item 2 and a settling frame at position 3 with offset 0 records 3.
            // On idle, setCurrentItem(3) and onPageSelected(3) follow.
            if (positionOffset == 0 && position != mViewPager2.getCurrentItem()) {
                mCorrectedPositionWhenIdle = position;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
        if (state == ViewPager2.SCROLL_STATE_IDLE) {
            if (mCorrectedPositionWhenIdle != -1) {
                mViewPager2.setCurrentItem(mCorrectedPositionWhenIdle);
                onPageSelected(mCorrectedPositionWhenIdle);
                mCorrectedPositionWhenIdle = -1;
            }
        }
    }
}
