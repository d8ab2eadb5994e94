/*
 * Builds a bottom navigation tab in code: an inner frame holds a centred single-line title and a
 * small gradient dot at its top right for new content, and the outer frame holds a black selection
 * dot at the bottom centre together with that inner frame. setSelected and setUnselected switch
 * the title between bold and normal and show or hide the selection dot, while showNewTip and
 * hideNewTip toggle the other dot on its own.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.chain.ViewChainFactory;
import com.draratro.android.R;

public class BottomNavigationMenu extends FrameLayout {
    private TextView mTextView;
    private View mNewTipView;
    private View mSelectMarkView;

    public BottomNavigationMenu(Context context) {
        this(context, null);
    }

    public BottomNavigationMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationMenu(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(Color.BLACK);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        mTextView.setSingleLine();

        mSelectMarkView = new View(context);
        mNewTipView = new View(context);

        Resources res = context.getResources();

        int selectDotSize = res.getDimensionPixelSize(R.dimen.bottom_menu_select_dot_size);
        // The radius is half the dot size taken with integer division before the float cast, so a
        // 9px size gives 4f.
        Drawable selectDot = DrawableUtils
                .createSolidDrawable(Color.BLACK, (float) (selectDotSize / 2));
        mSelectMarkView.setBackground(selectDot);

        int tipSize = res.getDimensionPixelSize(R.dimen.bottom_menu_new_tip_size);
        Drawable newTipDrawable = DrawableUtils.createThemeGradient(tipSize / 2);
        mNewTipView.setBackground(newTipDrawable);
        int marginH = res.getDimensionPixelOffset(R.dimen.bottom_menu_text_margin_h);
        FrameLayout tabContainer = new FrameLayout(context);

        /* 新消息提醒气泡*/
        int margin = res.getDimensionPixelOffset(R.dimen.bottom_menu_new_tip_margin_right);
        // Each addView in the ViewChainFactory chain is followed by the size, gravity and margin
        // calls for that view, and apply() ends the chain; the title gets the same marginH on its
        // left and right.
        ViewChainFactory.with(tabContainer).addView(mNewTipView).size(tipSize).gravityTopRight().marginRight(margin).marginTop(
                res.getDimensionPixelOffset(R.dimen.bottom_menu_new_tip_margin_top)).addView(mTextView)
                .gravityCenter().marginLeft(marginH).marginRight(marginH).apply();

        /* 布局：标题、新消息提醒气泡、选中指示器 */
        ViewChainFactory.with(this).addView(mSelectMarkView).size(selectDotSize).gravityBottom().marginTop(ScreenUtils.dpToPx(1f)).marginBottom(ScreenUtils.dpToPx(5f)).gravityCenterHorizontal().addView((View) tabContainer).matchParentWidth().matchParentHeight().gravityCenterHorizontal().apply();
        /* 初始化 */
        mNewTipView.setVisibility(INVISIBLE);
        // Both dots start INVISIBLE rather than GONE, so they keep their layout space and showing
        // them later does not move the title.
        mSelectMarkView.setVisibility(INVISIBLE);
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    /**
     * Changes only this tab; nothing here unselects sibling tabs.
     */
    public void setSelected() {
        mTextView.setTypeface(Typeface.DEFAULT_BOLD);
        mSelectMarkView.setVisibility(View.VISIBLE);
    }

    public void setUnselected() {
        mTextView.setTypeface(Typeface.DEFAULT);
        mSelectMarkView.setVisibility(INVISIBLE);
    }

    public void showNewTip() {
        mNewTipView.setVisibility(VISIBLE);
    }

    public void hideNewTip() {
        mNewTipView.setVisibility(INVISIBLE);
    }

}
