/*
 * Builds the tip's view during construction and gives it its text once the base class is set up.
 * show then measures the view to centre it above an anchor. The popup is not focusable, and a
 * touch outside it or on it closes it.
 */
package com.weltezo.android.shuoshuo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.popup.BasePopupWindow;

/**
 * A one-line tip shown over an anchor view; tapping it closes it.
 */
public class GuidePopup extends BasePopupWindow {
    private TextView mTextView;

    public GuidePopup(Context context, String text) {
        super(context);
        popupWindow.setOutsideTouchable(true);
        // Not focusable, so the screen below keeps input focus while the tip is up.
        popupWindow.setFocusable(false);
        mTextView.setText(text);
    }

    @Override
    protected View createContentView(Context context) {
        // Runs inside the super constructor, before the text is known.
        mTextView = new TextView(context);
        int padH = ScreenUtils.dpToPx(12f);
        int padV = ScreenUtils.dpToPx(6f);
        mTextView.setPadding(padH, padV, padH, padV);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTextSize(14);
        mTextView.setGravity(Gravity.CENTER);
        // Black at about 80 % opacity (0xCC of 0xFF), with rounded corners of 14 dp.
        mTextView.setBackground(DrawableUtils.createSolidDrawable(0xCC000000, ScreenUtils.dpToPx(14f)));
        mTextView.setOnClickListener(v -> dismiss());
        return mTextView;
    }

    /**
     * Places the tip centred above the anchor.
     */
    public void show(View anchor) {
        // With no anchor there is nothing to place against, so the call does nothing.
        if (anchor == null) {
            return;
        }
        this.anchorView = anchor;
        // UNSPECIFIED lets the text take its natural size, because the popup has not been laid out
        // yet.
        mTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // For example, an anchor 200 px wide and a tip 120 px wide give an xOff of 40, which
        // centres the tip.
        int xOff = (anchor.getWidth() - mTextView.getMeasuredWidth()) / 2;
        // showAsDropDown places the tip below the anchor. Moving it up by the anchor height plus
        // the tip height puts it just above; for example, 48 and 30 give -78.
        int yOff = -(anchor.getHeight() + mTextView.getMeasuredHeight());
        popupWindow.showAsDropDown(anchor, xOff, yOff);
    }
}
