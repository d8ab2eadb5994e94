/*
 * Provides ViewEventWrapper instances that install Android listeners on a view and forward each
 * event to BatchViewEventHandler.onViewEvent under the given key. Clicks and long clicks pass
 * null, then the view; text changes pass the Editable, then the EditText; check changes pass the
 * boolean state, then the button. Click and long-click wrappers replace any listener already set
 * on the view, while textChange adds a watcher alongside any existing ones.
 */
package cn.uc.android.lib.valuebinding.event.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;


public class ViewEventWrappers {

    /**
     * Each bound view gets its own listener object, so the 500 ms window is kept per view.
     * lastClickTime starts at 0, so the first click passes; clicks at 1000, 1300 and 1600 ms fire,
     * are skipped (300 ms gap) and fire (600 ms gap).
     */
    public static final ViewEventWrapper<View> debouncedClick = (key, view, vmEventHandler) ->
            bindDebouncedClick(key, view, vmEventHandler);

    private static void bindDebouncedClick(String key, View view,
            BatchViewEventHandler batchViewEventHandler) {
        view.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime;
            @Override
            public void onClick(View clickedView) {
                // ignore clicks within 500 ms of the last accepted one
                final long ts = System.currentTimeMillis();
                if (ts - lastClickTime > 500) {
                    lastClickTime = ts;
                    batchViewEventHandler.onViewEvent(key, null, view);
                }
            }
        });
    }

    /**
     * Forwards every click with no time window; the view given to bindEvent is sent, not the
     * listener's clickedView argument.
     */
    public static final ViewEventWrapper<View> click = (key, view, vmEventHandler) ->
            bindClick(key, view, vmEventHandler);

    private static void bindClick(String key, View view,
            BatchViewEventHandler batchViewEventHandler) {
        view.setOnClickListener(clickedView -> {
            dispatchClick(batchViewEventHandler, key, view, clickedView);
        });
    }

    private static void dispatchClick(BatchViewEventHandler batchViewEventHandler, String key,
            View view, View clickedView) {
        batchViewEventHandler.onViewEvent(key, null, view);
    }

    public static final ViewEventWrapper<View> longClick = (key, view, vmEventHandler) ->
            bindLongClick(key, view, vmEventHandler);

    private static void bindLongClick(String key, View view,
            BatchViewEventHandler batchViewEventHandler) {
        view.setOnLongClickListener(clickedView -> {
            return dispatchLongClick(batchViewEventHandler, key, view, clickedView);
        });
    }

    /**
     * Returning true marks the long click as consumed, so Android does not also treat the release
     * as a plain click.
     */
    private static boolean dispatchLongClick(BatchViewEventHandler batchViewEventHandler,
            String key, View view, View clickedView) {
        batchViewEventHandler.onViewEvent(key, null, view);
        return true;
    }


    public static final ViewEventWrapper<EditText> textChange =
            (key, textView, vmEventHandler) -> bindTextChanged(key, textView, vmEventHandler);

    /**
     * The two empty callbacks are required by TextWatcher; only afterTextChanged forwards, once
     * per edit, passing the Editable, which is the live text buffer and keeps changing with later
     * edits.
     */
    private static void bindTextChanged(String key, EditText editText,
            BatchViewEventHandler batchViewEventHandler) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count,
                    int after) {

            }

            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override public void afterTextChanged(Editable editable) {
                batchViewEventHandler.onViewEvent(key, editable, editText);
            }
        });
    }

    /**
     * With onlyFiringByPress true, only changes made while the button is pressed are forwarded, so
     * setChecked calls from code, which leave isPressed false, are dropped.
     */
    public static final ViewEventWrapper<CompoundButton> bindCheckChanged(boolean onlyFiringByPress) {
        return (key, compoundButton, vmEventHandler) ->
                bindCheckedChange(onlyFiringByPress, key, compoundButton, vmEventHandler);
    }

    private static void bindCheckedChange(boolean onlyFiringByPress, String key,
            CompoundButton compoundButton, BatchViewEventHandler batchViewEventHandler) {
        compoundButton.setOnCheckedChangeListener((compoundButton1, isChecked) -> {
            dispatchCheckedChange(onlyFiringByPress, compoundButton, batchViewEventHandler, key,
                    compoundButton1, isChecked);
        });
    }

    private static void dispatchCheckedChange(boolean onlyFiringByPress,
            CompoundButton compoundButton, BatchViewEventHandler batchViewEventHandler, String key,
            CompoundButton compoundButton1, boolean isChecked) {
        if (onlyFiringByPress && !compoundButton.isPressed()) {
            return;
        }

        batchViewEventHandler.onViewEvent(key, isChecked, compoundButton);
    }

}
