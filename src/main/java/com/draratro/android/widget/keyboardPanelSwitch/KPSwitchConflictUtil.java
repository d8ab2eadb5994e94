package com.draratro.android.widget.keyboardPanelSwitch;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Wires a button that switches between the soft keyboard and a panel shown in its place.
 */
public class KPSwitchConflictUtil {

    public interface SwitchClickListener {
        /** @param switchToPanel true when the panel was just shown, false when the keyboard was */
        void onClickSwitch(View v, boolean switchToPanel);
    }

    /**
     * A click on switchButton shows the panel when it is hidden, or else shows the keyboard for
     * focusView; then the listener hears which one. Hiding the other one is left to the listener.
     */
    public static void attach(final View panelLayout, final View switchButton, final View focusView,
            final SwitchClickListener listener) {
        switchButton.setOnClickListener(v -> {
            boolean switchToPanel = panelLayout.getVisibility() != View.VISIBLE;
            if (switchToPanel) {
                panelLayout.setVisibility(View.VISIBLE);
            } else {
                focusView.requestFocus();
                InputMethodManager imm = (InputMethodManager) focusView.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(focusView, 0);
            }
            if (listener != null) {
                listener.onClickSwitch(v, switchToPanel);
            }
        });
    }
}
