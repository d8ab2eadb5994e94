/*
 * Reacts to server responses reporting a missing or kicked-out login while the user is still
 * marked as logged in. It calls stopMessengerIpc and, if the app is in the foreground, shows one
 * non-cancelable dialog on the main thread. The dialog's one button logs out and opens the home
 * tab. The dialog field doubles as a guard: it stays set while a dialog exists and is cleared on
 * dismissal, so repeated responses do not stack dialogs.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.Navigator;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.http.Response;
import com.melbelio.easylib.manager.ActivityManager;
import com.melbelio.easylib.network.NetworkUtils;

/**
 * 处理会话过期,重新回到初始页面
 */

public class SessionExpiredHandler
{

    private AlertDialog dialog;

    public static SessionExpiredHandler getInstance()
    {
        return Holder.INSTANCE;
    }

    public void handleResponse(Response response)
    {
        // Nothing happens for users not marked as logged in, whatever the response code.
        if (!UserManager.getInstance().isLoggedIn()) return;
        if (Response.CODE_NOT_LOGIN == response.code || Response.CODE_LOGIN_KICK_OUT == response.code)
        {
            UserManager.getInstance().stopMessengerIpc();
            if (dialog == null && ActivityManager.getInstance().isForeground())
            {
                Activity activity = ActivityManager.getInstance().getTopActivity();
                if (activity != null) showSessionDialog(activity, response.code);
            }
        }
    }

    private void showSessionDialog(Context context, int code)
    {
        int msg = 0;
        if (code == Response.CODE_NOT_LOGIN) msg = R.string.session_invalid;
        if (code == Response.CODE_LOGIN_KICK_OUT) msg = R.string.login_kick_out;
        // Any other code maps to no message and shows nothing.
        if (msg == 0) return;
        int finalMsg = msg;
        AppGlobals.runOnMainThread(() -> showRetryDialog(context, finalMsg));
    }

    private void showRetryDialog(Context context, int res)
    {
        // Checked again on the main thread, because several calls may be queued before the first
        // dialog is created; no dialog is shown without a network.
        if (dialog != null || !NetworkUtils.isNetworkAvailable(context))
        {
            return;
        }

        dialog = DialogUtils.createBuilder(context)
                .setTitle(res)
                .setNegativeVisibility(8)
                .setPositiveText(R.string.common_retry)
                .setCancelable(false)
                .setOnConfirmListener((dialogInterface, i) ->
                        logoutAndGoHome(context, dialogInterface, i))
                .setOnDismissListener((dialogInterface) -> dismissDialog(dialogInterface))
                .create();

        dialog.setCanceledOnTouchOutside(false);
        if (!dialog.isShowing()) dialog.show();
    }

    private static void logoutAndGoHome(Context context, DialogInterface dialogInterface, int i)
    {
        UserManager.getInstance().logout();
        Navigator.openMainWithTab(context, "tab_home");
        dialogInterface.dismiss();
    }

    private void dismissDialog(DialogInterface dialogInterface)
    {
        // Clearing the field here is what lets the next expired response show a dialog again.
        dialog = null;
    }

    private SessionExpiredHandler()
    {
    }

    private static class Holder
    {
        private static SessionExpiredHandler INSTANCE = new SessionExpiredHandler();
    }

}
