/*
 * Reports each selected ViewPager page to the handler under the given event name. The page
 * position is the event value and the source is null.
 */
package com.weltezo.android.valuebinding.event;

import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;

public class PageChangeEventWrapper implements ViewEventWrapper<ViewPager> {

    @Override
    public void bindEvent(String viewEvent, ViewPager viewObject, BatchViewEventHandler viewEventHandler) {
        bindPageChangeEvent(viewEvent, viewObject, viewEventHandler);
    }

    public void bindPageChangeEvent(String viewEvent, ViewPager viewPager, BatchViewEventHandler handler) {
        // addOnPageChangeListener adds a listener rather than replacing one, so binding the same
        // pager twice reports each selection twice.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                handler.onViewEvent(viewEvent, position, null);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
