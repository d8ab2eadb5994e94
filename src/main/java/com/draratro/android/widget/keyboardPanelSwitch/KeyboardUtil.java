package com.draratro.android.widget.keyboardPanelSwitch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers for a keyboard/panel switch: hiding the keyboard, watching it open and
 * close, and remembering its last height for the panel.
 */
public class KeyboardUtil {

    public interface OnKeyboardShowingListener {
        void onKeyboardShowing(boolean isShowing);
    }

    /** Height used before the keyboard has been seen, in dp. */
    private static final int DEFAULT_KEYBOARD_HEIGHT_DP = 250;
    private static int sKeyboardHeight;

    public static void hideKeyboard(View view) {
        InputMethodManager imm =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The last keyboard height seen, or a default before the keyboard has opened. */
    public static int getKeyboardHeight(Context context) {
        if (sKeyboardHeight > 0) {
            return sKeyboardHeight;
        }
        return (int) (DEFAULT_KEYBOARD_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Watches the window the panel is in. When the keyboard opens, the panel takes its height;
     * each time the keyboard opens or closes the listener hears of it.
     */
    public static ViewTreeObserver.OnGlobalLayoutListener attach(final Activity activity,
            final KPSwitchFSPanelLinearLayout panel, final OnKeyboardShowingListener listener) {
        panel.setPanelHeight(getKeyboardHeight(activity));
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean showing;

            @Override
            public void onGlobalLayout() {
                Point screen = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(screen);
                Rect visible = new Rect();
                panel.getWindowVisibleDisplayFrame(visible);
                int covered = screen.y - visible.bottom;
                // a navigation bar also covers the bottom; a keyboard covers far more than a fifth
                boolean nowShowing = covered > screen.y / 5;
                if (nowShowing) {
                    sKeyboardHeight = covered;
                    panel.setPanelHeight(covered);
                }
                if (nowShowing != showing) {
                    showing = nowShowing;
                    if (listener != null) {
                        listener.onKeyboardShowing(nowShowing);
                    }
                }
            }
        };
        panel.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return layoutListener;
    }
}
