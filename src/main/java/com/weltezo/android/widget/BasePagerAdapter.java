/*
 * Turns a list into ViewPager pages: instantiateItem asks the subclass for a page view through
 * bindView, fills it through bindData with the list element at that position, adds it to the
 * container and returns the view itself as the page key, so isViewFromObject is an identity check
 * and destroyItem can cast the key back to a View to remove it.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public abstract class BasePagerAdapter<Data> extends PagerAdapter {
    private List<Data> mDataList;
    protected Context mContext;
    protected LayoutInflater mLayoutInflater;

    public BasePagerAdapter(Context context, List<Data> datas) {
        this.mDataList = datas;
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager shows nothing instead of failing on
        // size().
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = bindView(container, position);
        bindData(view, mDataList.get(position), position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    protected abstract void bindData(View view, Data data, int position);

    protected abstract View bindView(@NonNull ViewGroup container, int position);
}
