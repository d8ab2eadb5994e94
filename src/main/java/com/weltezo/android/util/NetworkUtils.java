/*
 * Serves two separate purposes. checkNetwork gates a user action on connectivity and shows a toast
 * when there is none. The notification helpers post, cancel and check the app's system
 * notifications through NotificationManagerCompat, and can open the settings page where
 * notifications are turned on. The message-style showNotification builds its notification and
 * hands it to the plain overload, so both post by id.
 */
package com.weltezo.android.util;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.draratro.android.R;

/**
 * Network check for user actions, and the app's system notifications.
 */
public class NetworkUtils {

    /**
     * True with a usable network; otherwise tells the user and returns false.
     */
    public static boolean checkNetwork(Context context) {
        // The fully qualified name keeps the library's NetworkUtils apart from this class of the
        // same name.
        if (com.melbelio.easylib.network.NetworkUtils.isNetworkAvailable(context)) {
            return true;
        }
        ToastUtil.showShortRes(R.string.network_unavailable);
        return false;
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the system page where the user turns this app's notifications on.
     */
    public static void openNotificationSettings(Context context) {
        Intent intent;
        // Android 8.0 and later have a per-app notification settings page; older versions fall
        // back to the app details page, addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context, such as the application context,
            // requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showNotification(Context context, Notification notification, int id) {
        // Posting again with the same id replaces the notification already shown.
        NotificationManagerCompat.from(context).notify(id, notification);
    }

    /**
     * A message notification on the chat channel that opens the intent and goes away when tapped.
     */
    public static void showNotification(Context context, int id, String title, String content,
                                        Bitmap largeIcon, PendingIntent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.notification_channel))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(intent)
                .setAutoCancel(true);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        showNotification(context, builder.build(), id);
    }

    public static void cancelNotification(Context context, int id) {
        // Has no effect when no notification with this id is shown.
        NotificationManagerCompat.from(context).cancel(id);
    }
}
