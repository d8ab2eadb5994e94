/*
 * Shows and hides the soft keyboard through the InputMethodManager system service, either for a
 * given EditText or for whichever view currently has focus in an Activity. The show path runs from
 * showSoftInputDelayed, deferred through AppGlobals, to showSoftInputNow, then showSoftInput2,
 * then showSoftInputWithFlags with flags 0. That last method focuses the view before asking for
 * input. Throwables from the service calls are swallowed (Exception only in the Activity variant),
 * so failures are silent.
 */
package com.weltezo.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.draratro.android.app.AppGlobals;

public class KeyboardUtils {

    public static void showSoftInputWithFlags(EditText view, Context context, int flags) {
        // Focus is requested before the context check, so a null context still moves focus but
        // never shows the keyboard.
        view.requestFocus();
        if (context != null) {
            try {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, flags);
            } catch (Throwable ignore) {
            }
        }
    }

    public static void showSoftInputDelayed(final EditText view, final Context context) {
        // Only the view is checked here; a null context passes through and is caught later in
        // showSoftInputWithFlags.
        if (view == null) {
            return;
        }
        // The lambda captures view and context and runs through AppGlobals.runOnMainThreadDelayed
        // with a delay argument of 100, so the request is not made synchronously.
        AppGlobals.runOnMainThreadDelayed(() -> showSoftInputNow(view, context), 100);
    }

    private static void showSoftInputNow(EditText view, Context context) {
        showSoftInput2(view, context);
    }

    public static void showSoftInput2(EditText view, Context context) {
        showSoftInputWithFlags(view, context, 0);
    }

    public static void hideSoftInput(EditText view, Context context) {
        if (view != null && context != null) {
            try {
                InputMethodManager imm =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Close Input Method
     *
     * @param activity the activity appear current focus
     */
    public static void hideActivitySoftInput(Activity activity) {
        // Hiding needs the focused view's window token, so nothing happens when no view in the
        // activity has focus; HIDE_NOT_ALWAYS is passed as the hide flag.
        if (activity != null && activity.getCurrentFocus() != null) {
            try {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
            }
        }
    }
}
