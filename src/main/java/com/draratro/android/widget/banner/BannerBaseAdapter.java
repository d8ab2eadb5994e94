/*
 * Base pager adapter for a looping banner. With two or more items it reports Integer.MAX_VALUE
 * pages and maps each page position to an item by modulo, so the pager can keep advancing.
 * Subclasses build each page in createNewView and fill it in convert. The setText and setImage
 * helpers act on the page most recently created, so they only make sense inside convert. Clicks
 * report the real item index to the listener, and POSITION_NONE makes the pager rebuild all pages
 * after setData.
 */
package com.draratro.android.widget.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public abstract class BannerBaseAdapter<T> extends PagerAdapter {
    protected Context      mContext;
    protected List<T>      mDatas = new ArrayList<>();
    private   View         mConvertView;
    private   long         mDownTime;
    protected float pageHeight;

    private OnPageClickedListener mListener;

    public static final String TAG = "BannerBaseAdapter";

    public BannerBaseAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // An empty list gives 0 pages and one item gives 1 page with no looping. Two or more items
        // give Integer.MAX_VALUE pages.
        return mDatas == null ? 0 : (mDatas.size() == 0 ? 0 : (mDatas.size() == 1 ? 1 : Integer.MAX_VALUE));
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE for every page forces all pages to be destroyed and recreated
        // after notifyDataSetChanged.
        return POSITION_NONE;
    }

    public T getItem(int position) {
        // An index past the end falls back to the first item. An empty list throws here.
        return position >= mDatas.size() ? mDatas.get(0) : mDatas.get(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    protected abstract View createNewView(int position, ViewGroup parent);

    protected abstract void convert(View item, T t, int index);

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        mConvertView = createNewView(position, container);
        mConvertView.setClickable(true);
        // Reduces the pager position to a real item index: with 3 items, position 7 gives 7 % 3 =
        // 1. With no items the raw position is kept.
        final int clickPosition = (mDatas == null || mDatas.size() == 0) ? position : (position % mDatas.size());
        if (mDatas != null) {
            // convert receives the real item but the raw pager position as its index.
            convert(mConvertView, getItem(clickPosition), position);
        }
        mConvertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is checked again at click time, because setData may have replaced it
                // after the page was built.
                if(mListener != null && mDatas != null && !mDatas.isEmpty() && getItem(clickPosition) != null) {
                    mListener.onPageClicked(clickPosition, getItem(clickPosition));
                }
            }
        });
        container.addView(mConvertView);
        return mConvertView;
    }

    public void setData(List<T> data) {
        if (data == null) return;
        // A copy is stored, so later changes to the caller's list do not reach the adapter. A null
        // argument keeps the current data.
        mDatas = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    protected <K extends View> K getView(@IdRes int viewId) {
        // Searches mConvertView, the page instantiated last, which is not necessarily the page on
        // screen.
        return mConvertView.findViewById(viewId);
    }

    protected BannerBaseAdapter setText(@IdRes int viewId, String value) {
        TextView view = getView(viewId);
        view.setText(value);
        return this;
    }

    protected BannerBaseAdapter setImage(@IdRes int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    protected BannerBaseAdapter setImage(@IdRes int viewId, Bitmap bitmap) {
        ImageView view = getView(viewId);
        view.setImageBitmap(bitmap);
        return this;
    }

    public void setPageHeight(float height) {
        pageHeight = height;
    }

    protected View getItemView() {
        return mConvertView;
    }

    public void setOnPageClickListener(OnPageClickedListener<T> listener) {
        mListener = listener;
    }

    public interface OnPageClickedListener<T> {
        void onPageClicked(int position, T t);
    }

    public int getRealCount() {
        return mDatas == null ? 0 : mDatas.size();
    }
}
