/*
 * A two-label switch whose indicator view slides between sides: unchecked keeps it at translation
 * 0, checked moves it right by the content width minus its own width and margins. A click toggles
 * it and notifies with fromUser true, while setChecked changes it from code and notifies with
 * fromUser false only when the state really changes. The label on the indicator's side gets
 * mCheckTextColor and the other mUncheckTextColor. onLayout puts the indicator in place without
 * animation whenever the layout changes.
 */
package com.draratro.android.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltezo.android.AppStyleables;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.R;

/**
 * 支持点击以及编程式左右移动的switch按钮
 */
public class CustomSwitch extends RelativeLayout {

    public interface OnCheckChangedListener {

        void onCheckChanged(boolean isChecked, boolean fromUser);
    }

    private static final int ANIMATE_DURATION = 400;

    private boolean mIsChecked;
    private int mCheckTextColor;
    private int mUncheckTextColor;

    private OnCheckChangedListener mListener;

    private View mIndicator;
    private TextView mLeftText;
    private TextView mRightText;

    public CustomSwitch(Context context) {
        this(context, null);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.custom_switch, this, true);

        mIndicator = findViewById(R.id.v_indicator);
        mLeftText = (TextView) findViewById(R.id.tv_left);
        mRightText = (TextView) findViewById(R.id.tv_right);

        // This runs before the colours are read, so the setTextColor calls after the attribute
        // read apply the unchecked colours again with the real values.
        setCheckedInner(false, false);

        TypedArray ta = getContext()
            .obtainStyledAttributes(attrs, AppStyleables.Styleable.CustomSwitch, defStyleAttr,
                defStyleRes);

        // Index 0 is the colour for the label on the indicator's side, index 1 for the other
        // label.
        mCheckTextColor = ta
            .getColor(0, context.getResources()
                .getColor(R.color.textColorPrimaryDark));

        mUncheckTextColor = ta
            .getColor(1, Color.WHITE);

        ta.recycle();

        mLeftText.setTextColor(mCheckTextColor);
        mRightText.setTextColor(mUncheckTextColor);

        // A click skips setChecked's equality check and notifies the listener, if set, with
        // fromUser true.
        setOnClickListener((v) -> {
            boolean isChecked = !CustomSwitch.this.isChecked();
            CustomSwitch.this.setCheckedInner(isChecked, true);
            if (null != mListener) {
                mListener.onCheckChanged(isChecked, true);
            }
        });

    }

    /**
     * With animate false only the state and colours change and the indicator stays where it is.
     */
    private void setCheckedInner(boolean isChecked, boolean animate) {
        mIsChecked = isChecked;
        if (mIsChecked) {
            mLeftText.setTextColor(mUncheckTextColor);
            mRightText.setTextColor(mCheckTextColor);
            if (animate) {
                playCheckedAnimation();
            }
        } else {
            mLeftText.setTextColor(mCheckTextColor);
            mRightText.setTextColor(mUncheckTextColor);
            if (animate) {
                playUncheckedAnimation();
            }
        }
    }

    /**
     * 设置开关状态
     */
    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /**
     * 设置开关状态
     *
     * @param checked 是否选中
     * @param notify  是否调用监听器
     */
    public void setChecked(boolean checked, boolean notify) {
        // An unchanged state returns early, so there is no animation and no callback.
        if (mIsChecked == checked) {
            return;
        }
        setCheckedInner(checked, true);
        if (null != mListener && notify) {
            mListener.onCheckChanged(checked, false);
        }
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    private void playCheckedAnimation() {
        playAnimation(0, calcTranslatePercent());
    }

    private void playUncheckedAnimation() {
        playAnimation(calcTranslatePercent(), 0);
    }

    /**
     * Fraction of the content width the indicator travels. Example: content width 200, an 80 wide
     * indicator and 10 margins on each side give 1 - 100/200 = 0.5, a 100 px move. Before layout
     * the width is 0 and this returns 0.
     */
    private float calcTranslatePercent() {
        if (getWidth() > 0) {
            MarginLayoutParams lp = (MarginLayoutParams) mIndicator.getLayoutParams();
            return 1f - (mIndicator.getWidth() + lp.leftMargin + lp.rightMargin)
                / (float) (getWidth() - getPaddingStart() - getPaddingEnd());
        } else {
            return 0;
        }
    }

    private void playAnimation(float from, float to) {
        // Before layout the distance is 0, so the animation leaves the indicator in place and
        // onLayout positions it later.
        float distance = getWidth() - getPaddingStart() - getPaddingEnd();
        ObjectAnimator animator = ObjectAnimator
            .ofFloat(mIndicator, "translationX", from * distance, to * distance);

        animator.setDuration(ANIMATE_DURATION);
        animator.setInterpolator(input -> EaseInterpolators.SLIDE_EASE.getInterpolation(input));
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Moves the indicator to the end matching mIsChecked, which also covers states set before
        // the view had a width.
        if (changed) {
            mIndicator.setTranslationX(mIsChecked
                ? calcTranslatePercent() * (getWidth() - getPaddingStart() - getPaddingEnd())
                : 0);
        }
    }

    /**
     * 设置Switch选中状态改变监听器
     */
    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        mListener = listener;
    }


}
