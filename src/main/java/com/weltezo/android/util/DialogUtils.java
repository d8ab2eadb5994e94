/*
 * Builds two kinds of AlertDialog. showLoading displays a spinner-only dialog at once and returns
 * it for dismissLoading to close. Confirm dialogs collect their settings in a Builder until create
 * turns them into an androidx AlertDialog. Builder starts with the confirm and cancel strings, and
 * each setter overwrites one field, so the last call wins. create does not show the dialog; the
 * caller shows it.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.draratro.android.R;

/**
 * Loading dialogs and the app's confirm dialogs.
 */
public class DialogUtils {

    /**
     * Shows a dialog with a spinner and returns it; touches outside do not close it.
     */
    public static AlertDialog showLoading(Context context) {
        FrameLayout content = new FrameLayout(context);
        // 24 dp converted to pixels, so the spinner keeps the same margin on every screen density.
        int padding = ScreenUtils.dpToPx(24);
        content.setPadding(padding, padding, padding, padding);
        ProgressBar progressBar = new ProgressBar(context);
        content.addView(progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        AlertDialog dialog = new AlertDialog.Builder(context).setView(content).create();
        // Back still closes it, because cancelable is left at its default; only outside taps are
        // blocked.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Does nothing for null or for a dialog that is no longer showing, so it can be called from
     * several exit paths.
     */
    public static void dismissLoading(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static Builder createBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * A confirm dialog: title and/or message, a cancel button that only closes it (unless its
     * visibility is set to View.GONE) and a positive button ("OK" unless set) that runs the
     * confirm listener.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int negativeVisibility = View.VISIBLE;
        private boolean cancelable = true;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnDismissListener dismissListener;

        /**
         * Package-private, so code outside this package gets a Builder through createBuilder.
         */
        Builder(Context context) {
            this.context = context;
            this.positiveText = context.getString(R.string.confirm);
            this.negativeText = context.getString(R.string.cancel);
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * The resource is resolved at once with the Builder's context.
         */
        public Builder setTitle(@StringRes int title) {
            return setTitle(context.getString(title));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(@StringRes int message) {
            return setMessage(context.getString(message));
        }

        /**
         * Only View.GONE drops the cancel button; View.INVISIBLE or any other value still adds it.
         */
        public Builder setNegativeVisibility(int visibility) {
            this.negativeVisibility = visibility;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Replaces only the text; a listener set earlier stays.
         */
        public Builder setPositiveText(@StringRes int text) {
            this.positiveText = context.getString(text);
            return this;
        }

        /**
         * Writes the same field as setPositiveButton's listener, so whichever is called last
         * decides.
         */
        public Builder setOnConfirmListener(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * A null listener leaves a button that just closes the dialog.
         */
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the current field values, so one Builder can produce
         * several dialogs.
         */
        public AlertDialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setPositiveButton(positiveText, positiveListener)
                    .setOnDismissListener(dismissListener);
            // For example, setNegativeVisibility(View.GONE) yields a dialog with only the positive
            // button.
            if (negativeVisibility != View.GONE) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            return builder.create();
        }
    }
}
