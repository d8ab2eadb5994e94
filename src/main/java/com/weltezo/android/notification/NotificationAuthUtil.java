/*
 * Drives the notification-permission prompt view: a debounced open-settings button, a debounced
 * skip button, and a refresh that checks whether notifications are enabled. A stored counter under
 * "no_more_remind_notif_perm_setting_max_count" limits how often the prompt appears. Callers build
 * it with the root view, call bindClickListeners and setFinishListener, then call refreshStatus on
 * each resume; resumeCount counts those calls. Each action sends a stat tagged with fromPage.
 */
package com.weltezo.android.notification;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.util.NetworkUtils;
import com.weltezo.android.util.PreferenceUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.stat.Stat;

public class NotificationAuthUtil {
    private View rootView;
    private FinishListener finishListener;

    /**
     * 通知权限设置提醒次数
     */
    private int resumeCount;

    private String fromPage;

    /**
     * Logged-in users get a limit of 2 reminders, others 3.
     */
    public static int getMaxRemindCount() {
        return UserManager.getInstance().isLoggedIn() ? 2 : 3;
    }

    /**
     * Example: logged in with a stored count of 1 gives 1 < 2, so the dialog shows if
     * notifications are off; a count of 2 stops it.
     */
    public static boolean shouldShowAuthDialog() {
        final Context context = AppGlobals.getAppContext();
        return PreferenceUtils.getInt2(context, "no_more_remind_notif_perm_setting_max_count")
                < getMaxRemindCount()
                && !NetworkUtils.isNotificationEnabled(context);
    }

    public NotificationAuthUtil(View rootView, String fromPage) {
        this.rootView = rootView;
        this.fromPage = fromPage;
    }

    public void bindClickListeners() {
        ViewUtils.setDebouncedClickListener(rootView.findViewById(R.id.btn_auth), this::onOpenClick);
        ViewUtils.setDebouncedClickListener(rootView.findViewById(R.id.tv_cancel), this::onSkipClick);
    }

    private void onOpenClick(View view) {
        Stat.controlHit("all_page", "msg_open")
                .property("qe_type", fromPage)
                .send2();
        NetworkUtils.openNotificationSettings(rootView.getContext());
    }

    private void onSkipClick(View view) {
        Stat.controlHit("all_page", "msg_skip")
                .property("qe_type", fromPage)
                .send2();
        // resumeCount above 1 means refreshStatus has run at least twice, so the user has come
        // back to the prompt. Storing 100 then exceeds either limit, and shouldShowAuthDialog
        // stays false afterwards.
        if (resumeCount > 1) { // 再次点击直接不提醒
            PreferenceUtils.putInt(rootView.getContext(), "no_more_remind_notif_perm_setting_max_count", 100);
        }
        if (finishListener != null) {
            // true marks a user cancel, unlike the false sent from refreshStatus.
            finishListener.onFinish(true);
        }
    }

    public void setCancelVisible(boolean visible) {
        final View tvCancel = rootView.findViewById(R.id.tv_cancel);
        // INVISIBLE keeps the button's space, so the layout does not shift.
        tvCancel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void refreshStatus(boolean finishIfNotShow) {
        // Incremented before the checks, so the first call sees 1 and keeps the original texts.
        resumeCount += 1;
        final boolean isEnabled = NetworkUtils.isNotificationEnabled(rootView.getContext());
        if (isEnabled) {
            // The success stat is sent on every refresh that finds notifications enabled, not just
            // the first.
            Stat.customHit("all_page", "msg_suc")
                    .property("qe_type", fromPage)
                    .send2();
        }

        // 1，若通知权限开启或已达提醒上限，则退出页面，免打扰。
        // 2，若通知权限未开启则展示提醒文案及授权按钮。
        if (isEnabled || (finishIfNotShow &&
                PreferenceUtils.getInt2(rootView.getContext(),
                        "no_more_remind_notif_perm_setting_max_count") > getMaxRemindCount())) {
            // Reached when notifications are enabled, or when finishIfNotShow is set and the
            // counter is strictly above the limit. Example: logged out with limit 3, a counter of
            // 4 finishes, but 3 does not.
            if (finishListener != null) {
                finishListener.onFinish(false);
            }
        } else {
            // From the second refresh on, the prompt switches its subtitle and cancel label to the
            // follow-up wording, matching the skip branch that then stores 100.
            if (resumeCount > 1) {
                final TextView tvSubtitle = rootView.findViewById(R.id.tv_subtitle);
                //subtitle content
                tvSubtitle.setText("小犀发现你未开启通知，可能会错过好友消息和重要活动消息哦！");
                final TextView tvCancel = rootView.findViewById(R.id.tv_cancel);
                tvCancel.setText("不再提醒");
            }
        }
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Sends a page-level stat for the given event, tagged with the same qe_type as the button
     * stats.
     */
    public void trackEvent(String event) {
        Stat.pageHit("all_page", event)
                .property("qe_type", fromPage)
                .send2();
    }

    /**
     * isCancel is true from the skip button and false from refreshStatus.
     */
    public interface FinishListener {
        void onFinish(boolean isCancel);
    }
}
