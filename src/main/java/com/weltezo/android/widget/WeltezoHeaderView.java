/*
 * Title bar that inflates a fixed header layout into itself and keeps references to its back
 * button, title, end image and end text; the setters and getters forward straight to those views.
 * A custom right-side layout can be swapped in through a ViewStub. setOnEndClickListener attaches
 * to whichever end view is visible at the time of the call.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.draratro.android.R;

/**
 * 自定义的顶部标题栏
 */

public class WeltezoHeaderView extends RelativeLayout {

    /**
     * 回退键
     */
    protected ImageView mIvBack;
    /**
     * 标题
     */
    protected TextView mTvTitle;
    /**
     * 右侧额外布局
     */
    protected View mRightView;
    private ImageView mIvEnd;
    private TextView mTvEnd;

    private ViewStub mViewStubEnd;

    public WeltezoHeaderView(Context context) {
        this(context, null);
    }

    public WeltezoHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeltezoHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // All four constructors end here. The finds below need these ids in weltezo_view_header, or
        // the fields stay null.
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this view as root attaches the layout's views as children, so the finds
        // below search inside this header.
        inflate(context, R.layout.weltezo_view_header, this);
        mIvBack = findViewById(R.id.iv_back);
        mTvTitle = findViewById(R.id.tv_title);
        mIvEnd = findViewById(R.id.iv_end);
        mTvEnd = findViewById(R.id.tv_end);
    }

    public void setTitle(CharSequence text) {
        mTvTitle.setText(text);
    }

    public void setTitle(@StringRes int res) {
        mTvTitle.setText(res);
    }

    public void setBackClickListener(@Nullable OnClickListener listener) {
        // Passing null removes the current back click handler.
        mIvBack.setOnClickListener(listener);
    }

    public ImageView getBackView() {
        return mIvBack;
    }

    public TextView getTitleView() {
        return mTvTitle;
    }

    public ImageView getEndImageView() {
        return mIvEnd;
    }

    public TextView getEndTextView() {
        return mTvEnd;
    }

    /**
     * 设置右侧的布局，通过ViewStub加载
     */
    public void setEndLayout(@LayoutRes int layoutResId) {
        // The stub is looked up once and cached. After inflate() it leaves the hierarchy, so a
        // later call puts it back in place of the previous right view before inflating again.
        if (mViewStubEnd == null) {
            mViewStubEnd = findViewById(R.id.stub_end_layout);
        } else if (mRightView != null && mRightView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) mRightView.getParent();
            int index = parent.indexOfChild(mRightView);
            parent.removeView(mRightView);
            // removeView keeps the stub's layout params, so the next inflate places the new right
            // view at the old index with those params.
            parent.addView(mViewStubEnd, index);
        }

        mViewStubEnd.setLayoutResource(layoutResId);
        // ViewStub.inflate replaces the stub in its parent with the inflated root and returns it.
        // mRightView keeps that root for later swaps and for dismissRightView.
        mRightView = mViewStubEnd.inflate();
    }

    /**
     * 隐藏右侧的布局
     */
    public void dismissRightView() {
        if (mRightView != null) {
            // Only hides the view: it stays in the hierarchy, and a later setEndLayout still swaps
            // it out.
            mRightView.setVisibility(GONE);
        }
    }

    public void setEndImageResource(@DrawableRes int resId) {
        mIvEnd.setImageResource(resId);
    }

    public void setEndImageFilter(int color) {
        mIvEnd.setColorFilter(color);
    }

    public void setEndImageVisibility(int visibility) {
        // Takes View.VISIBLE, INVISIBLE or GONE, and this decides which end view
        // setOnEndClickListener targets.
        mIvEnd.setVisibility(visibility);
    }

    public void setEndTextVisibility(int visibility) {
        mTvEnd.setVisibility(visibility);
    }

    public void setEndText(CharSequence text) {
        mTvEnd.setText(text);
    }

    public void setEndTextAlpha(@FloatRange(from = 0, to = 1) float alpha) {
        mTvEnd.setAlpha(alpha);
    }

    public void setEndText(@StringRes int resId) {
        mTvEnd.setText(resId);
    }

    public void setOnEndClickListener(@Nullable OnClickListener listener) {
        // The text wins when both are visible. When neither is, the listener is dropped, so set
        // visibility before calling this.
        if (mTvEnd.getVisibility() == VISIBLE) {
            mTvEnd.setOnClickListener(listener);
        } else if (mIvEnd.getVisibility() == VISIBLE) {
            mIvEnd.setOnClickListener(listener);
        }
    }
}
