/*
 * Shows the notification-permission prompt as a centered, dimmed dialog and hands button handling
 * and status checks to NotificationAuthUtil. Each dialog creation raises the stored reminder
 * counter that NotificationAuthUtil.shouldShowAuthDialog compares against its limit. The helper is
 * built in onViewCreated and refreshed in every onResume, so it must exist before onResume runs.
 * Its finish callback dismisses the dialog, and the EXTRA_FROM_PAGE argument tags every stat
 * event.
 */
package com.weltezo.android.notification;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseDialogFragment;
import com.draratro.android.stat.PageName;

import java.util.Map;

@PageName("all_page")
public class NotificationAuthDialogFragment extends WeltezoBaseDialogFragment {
    public static final String EXTRA_FROM_PAGE = "extra_from_page";

    private NotificationAuthUtil mAuthUtil;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The counter goes up before the dialog is built, so every creation counts toward the
        // limit checked by NotificationAuthUtil.
        PreferenceUtils.incrementInt(getContext(), "no_more_remind_notif_perm_setting_max_count");

        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        params.gravity = Gravity.CENTER;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.3f;
        window.setAttributes(params);

        // Touching outside does nothing, so the prompt closes only through its buttons or a finish
        // from refreshStatus.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private String fromPage() {
        // Falls back to an empty string when the argument is absent, so stats always get a
        // non-null qe_type.
        return getArgumentsSafe().getString(EXTRA_FROM_PAGE, "");
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        final Map<String, String> params = super.statPageShowPublicParams();
        params.put("qe_type", fromPage());
        return params;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAuthUtil = new NotificationAuthUtil(view, fromPage());
        mAuthUtil.bindClickListeners();
        // The cancel flag is ignored: a skip and an automatic finish both just dismiss.
        mAuthUtil.setFinishListener(shouldFinishPage -> {
            dismiss();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing true lets refreshStatus dismiss when the counter is over the limit; coming back
        // from settings with notifications enabled also dismisses.
        mAuthUtil.refreshStatus(true);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_notification_auth;
    }

}
