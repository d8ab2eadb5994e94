/*
 * Runs an action at once when the user is logged in. Otherwise it starts the login flow and hands
 * back a callback that checks the login again before running the action.
 */
package com.weltezo.android.util;

import android.content.Context;

import com.weltezo.android.manager.UserManager;
import com.melbelio.easylib.functions.Action;
import com.melbelio.easylib.functions.CheckCondition;
import com.melbelio.easylib.functions.DelayedAction;

public class LoginGuard {

    /**
     * 已登录时立即执行 action；未登录时打开登录页，并返回一个在登录成功后再执行 action 的回调。
     */
    public static Action withLoginCheck(Context context, DelayedAction action) {
        return guard(() -> isLoggedIn(), () -> goToLogin(context), action);
    }

    private static boolean isLoggedIn() {
        return UserManager.getInstance().isLoggedIn();
    }

    private static void goToLogin(Context context) {
        Navigator.startLoginFlow(context);
    }


    /**
     * When the condition already holds, positive runs with false and null is returned. Otherwise
     * negative runs, and the caller gets an Action to invoke later that runs positive with true.
     */
    private static Action guard(CheckCondition condition, Action negative, DelayedAction positive) {
        if (condition.isConditionMet()) {
            positive.run(false);
            return null;
        } else {
            negative.run();
            return new Action() {
                @Override
                public void run() {
                    // The condition is checked again when the callback runs, so if the user is
                    // still logged out it does nothing.
                    if (condition.isConditionMet()) {
                        positive.run(true);
                    }
                }
            };
        }
    }
}
