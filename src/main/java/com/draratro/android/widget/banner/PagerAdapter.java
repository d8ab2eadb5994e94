/*
 * Pager adapter base that adds getPageSize, which returns the same page-width fraction the
 * ViewPager uses.
 */
package com.draratro.android.widget.banner;

public abstract class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    public float getPageSize(int position) {
        return getPageWidth(position);
    }
}
