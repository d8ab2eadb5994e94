/*
 * Abstract popup that wraps a PopupWindow around the view a subclass returns from
 * createContentView, which the constructors call through initWindow before the subclass's own
 * field setup or constructor body runs. showAt places the popup near an anchor. Inside a
 * WeltezoBaseActivity it picks a side from the anchor's position in the window, or from the
 * activity's last touch when the anchor straddles the screen's middle. It opens above instead of
 * below when getContentHeight says the content would not fit. The default height of 0 makes that
 * test depend only on the anchor or touch position.
 */
package com.draratro.android.popup;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;

public abstract class BasePopupWindow {
    protected PopupWindow popupWindow;
    /**
     * Gravity last passed to showAtLocation; it stays unchanged when the popup is shown as a
     * drop-down.
     */
    protected int gravity;
    protected View anchorView;
    protected int styleRes;

    public BasePopupWindow(@NonNull Context context) {
        gravity = 0;

        initWindow(context);
    }

    public BasePopupWindow(@NonNull Context context, int style) {
        gravity = 0;
        // Assigned before initWindow, so createContentView can already read it.
        this.styleRes = style;
        initWindow(context);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        if ( null != popupWindow) {
            popupWindow.setOnDismissListener(listener);
        }
    }

    public void dismiss() {
        if ( null != popupWindow) {
            popupWindow.dismiss();
        }
    }

    protected void initWindow(Context context) {
        View contentView = createContentView(context);
        // -2 is wrap content for both width and height; true makes the window focusable.
        popupWindow = new PopupWindow(contentView, -2, -2, true);
        popupWindow.setAnimationStyle(R.style.DialogAnimation);
        popupWindow.setTouchable(true);
        // setElevation exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            popupWindow.setElevation(10f);
        }

        // The interceptor returns false, so every touch goes on to the window's normal handling.
        popupWindow.setTouchInterceptor((v, event) -> onTouchIntercept(v, event));
    }

    public View getAnchorView() {
        return this.anchorView;
    }

    /**
     * A null anchor is ignored. Placement is computed only inside a WeltezoBaseActivity; in other
     * contexts the popup drops down below the anchor.
     */
    public void showAt(View anchor) {
        if (anchor == null) {
            return;
        }

        this.anchorView = anchor;
        if (anchor.getContext() instanceof WeltezoBaseActivity) {
            MotionEvent lastTouchEvent = ((WeltezoBaseActivity) anchor.getContext()).getLastTouchEvent();
            int contentHeight = getContentHeight();
            int[] tempIntLoc = new int[2];
            int anchorWidth;
            int anchorHeight;
            int paddingX;
            int paddingY;

            anchorWidth = anchor.getWidth();
            anchorHeight = anchor.getHeight();
            anchor.getLocationInWindow(tempIntLoc);
            int gravity;
            boolean bTouchInformationAvailable;
            int x;
            int screenWidth = ScreenUtils.getScreenWidth();
            int screenMidWidth = screenWidth / 2;
            int screenHeight = ScreenUtils.getScreenHeight();
            // Horizontal placement: align to the anchor if it lies fully on one half of the screen,
            // otherwise fall back to the last touch position
            if (tempIntLoc[0] < screenMidWidth && tempIntLoc[0] + anchorWidth < screenMidWidth) {
                // The anchor lies wholly left of the middle. For example, on a 1080-px screen
                // (middle 540), an anchor at x 100 and 200 wide ends at 300, so it aligns left at
                // x 100.
                gravity = Gravity.LEFT;
                bTouchInformationAvailable = false;
                x = tempIntLoc[0];
            } else if (tempIntLoc[0] > screenMidWidth && tempIntLoc[0] + anchorWidth > screenMidWidth) {
                // x is the gap from the anchor's right edge to the screen's right edge, used as an
                // offset from the right. An anchor at 800 and 200 wide on a 1080-px screen gives
                // 1080 - 1000 = 80.
                gravity = Gravity.RIGHT;
                bTouchInformationAvailable = false;
                x = screenWidth - (tempIntLoc[0] + anchorWidth);
            } else if (null != lastTouchEvent) {
                // Reached when the anchor straddles or starts exactly at the middle, e.g. x 400
                // and 300 wide. The last touch's X then picks the side, and the vertical test
                // below uses its Y.
                bTouchInformationAvailable = true;
                if (lastTouchEvent.getX() < screenMidWidth) {
                    gravity = Gravity.LEFT;
                    x = (int) lastTouchEvent.getX();
                } else {
                    gravity = Gravity.RIGHT;
                    x = screenWidth - (int) lastTouchEvent.getX();
                }
            } else {
                // With no touch to fall back on, the popup gets no horizontal gravity and an X
                // offset of 0.
                bTouchInformationAvailable = false;
                gravity = 0;
                x = 0;
            }

            // Vertical placement: below the reference point if the content fits, else above it
            if (bTouchInformationAvailable) {
                // With content 300 tall on a 1920-px screen, a touch Y of 1500 gives 1800 < 1920,
                // so the popup starts at the touch. At Y 1700 it would end at 2000, so it goes
                // above, starting at 1400.
                if (lastTouchEvent.getY() + contentHeight < (float) screenHeight) {
                    gravity |= Gravity.TOP;
                    paddingY = (int) lastTouchEvent.getY();
                } else if (lastTouchEvent.getY() - (float) contentHeight > 0) {
                    gravity |= Gravity.TOP;
                    paddingY = (int) lastTouchEvent.getY() - contentHeight;
                } else {
                    // The content fits neither below nor above, so it is pinned to the bottom with
                    // no vertical offset.
                    gravity |= Gravity.BOTTOM;
                    paddingY = 0;
                }
            } else {
                // Same test against the anchor: its bottom edge plus the content height must stay
                // under the screen height, otherwise the popup sits above the anchor's top.
                if (tempIntLoc[1] + anchorHeight + contentHeight < screenHeight) {
                    gravity |= Gravity.TOP;
                    paddingY = tempIntLoc[1] + anchorHeight;
                } else if (tempIntLoc[1] - contentHeight > 0) {
                    gravity |= Gravity.TOP;
                    paddingY = tempIntLoc[1] - contentHeight;
                } else {
                    gravity |= Gravity.BOTTOM;
                    paddingY = 0;
                }
            }

            paddingX = x;
            // If both offsets are 0, for instance with no side chosen plus the bottom fallback,
            // the computed placement is skipped. A plain drop-down under the anchor is used
            // instead, and this.gravity is left as it was.
            if (paddingX == 0 && paddingY == 0) {
                popupWindow.showAsDropDown(anchor, 0, 0);
            } else {
                this.gravity = gravity;
                popupWindow.showAtLocation(anchor, gravity, paddingX, paddingY);
            }
        } else {
            popupWindow.showAsDropDown(anchor, 0, 0);
        }
    }

    private static boolean onTouchIntercept(View v, MotionEvent event) {
        return false;
    }

    /**
     * Used only by showAt's above/below test. With 0, the below branch is taken whenever the
     * anchor's bottom, or the touch, is above the screen's bottom edge.
     */
    protected int getContentHeight() {
        return 0;
    }

    /**
     * Called from the base constructor, so an override must not rely on subclass fields set in the
     * subclass constructor.
     */
    protected abstract View createContentView(Context context);
}
