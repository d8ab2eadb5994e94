/*
 * Singleton that shows playback as an ongoing custom notification with id 1000 and routes its
 * button taps back to an IPlayController. show posts updateViews to the main thread, which
 * registers the broadcast receiver and rebuilds the RemoteViews from a PlayInfo. buildNotification
 * then attaches the click PendingIntents and posts the notification. Each button sends a broadcast
 * whose action the receiver maps to a controller call, skipped while no controller is set. dismiss
 * cancels the notification and unregisters the receiver, so the next show registers it again.
 */
package com.weltezo.android.shuoshuo.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.NetworkUtils;
import com.weltezo.android.util.PreferenceUtils;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;

public class PlayerNotification {

    private RemoteViews remoteViews;
    private BroadcastReceiver closeReceiver;

    private String activityClassName;

    private IPlayController playController;

    private static class InstanceHolder {
        private static PlayerNotification instance = new PlayerNotification();
    }

    public static PlayerNotification getInstance() {
        return InstanceHolder.instance;
    }

    private PlayerNotification() {
        createChannel();
    }

    private void createChannel() {
        // Channels exist only from Android O; on earlier versions nothing is created here. The
        // channel's sound is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = AppGlobals.getAppContext();

            String channelId = context.getResources().getString(
                    R.string.player_notification_channel);
            String channelName = context.getResources().getString(
                    R.string.player_notification_channel_name);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("");
            channel.setSound(null, null);

            NotificationManager nm = context.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    public void setPlayController(IPlayController controller) {
        playController = controller;
    }

    private void registerReceiver2() {
        // The null check keeps repeated show calls from registering a second copy, so the receiver
        // is registered with the application context at most once between dismiss calls.
        if (closeReceiver == null) {
            closeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) return;

                    // Each action calls the matching controller method; any other action falls to
                    // default and is ignored.
                    switch (intent.getAction()) {
                        case "weltezo.notice.action.play":
                            if (playController != null)
                                playController.play();
                            break;
                        case "weltezo.notice.action.pause":
                            if (playController != null)
                                playController.pause();
                            break;
                        case "weltezo.notice.action.prev":
                            if (playController != null)
                                playController.prev();
                            break;
                        case "weltezo.notice.action.next":
                            if (playController != null)
                                playController.next();
                            break;
                        case "weltezo.notice.action.close":
                            if (playController != null)
                                playController.cancel();
                            break;
                        default:
                            break;
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("weltezo.notice.action.pause");
            filter.addAction("weltezo.notice.action.play");
            filter.addAction("weltezo.notice.action.prev");
            filter.addAction("weltezo.notice.action.next");
            filter.addAction("weltezo.notice.action.close");
            AppGlobals.getAppContext().registerReceiver(closeReceiver, filter);
        }
    }

    public void show(@NonNull PlayInfo info) {
        // The NonNull annotation is not enforced, so null is checked here. The build itself is
        // posted to the main thread.
        if (info == null) return;
        AppGlobals.runOnMainThread(() -> updateViews(info));
    }

    private void updateViews(@NonNull PlayInfo info) {
        registerReceiver2();

        // A new RemoteViews is built on every show, so no setting from an earlier PlayInfo carries
        // over.
        remoteViews = new RemoteViews(AppGlobals.getAppContext().getPackageName(), R.layout.player_notice);
        // Cover priority is bitmap, then resource id, then URI, then the app logo; a PlayInfo with
        // both a bitmap and a URI shows the bitmap.
        if (info.cover != null) {
            remoteViews.setImageViewBitmap(R.id.widget_cover, info.cover);
        } else if (info.coverResId != -1) {
            remoteViews.setImageViewResource(R.id.widget_cover, info.coverResId);
        } else if (info.coverUri != null) {
            remoteViews.setImageViewUri(R.id.widget_cover, info.coverUri);
        } else {
            remoteViews.setImageViewResource(R.id.widget_cover, R.drawable.ic_splash_logo);
        }
        remoteViews.setTextViewText(R.id.widget_topic, info.title);
        remoteViews.setTextViewText(R.id.widget_nickname, info.artist);
        // The icon shows the action a tap performs: while playing it displays pause, matching the
        // pause broadcast set in setPlayButton.
        if (info.playing) {
            remoteViews.setImageViewResource(R.id.widget_play, R.drawable.ic_player_pause);
        } else {
            remoteViews.setImageViewResource(R.id.widget_play, R.drawable.ic_player_play);
        }

        buildNotification(info);
    }

    public void dismiss() {
        // remoteViews is non-null only after an updateViews since the last dismiss, so cancelling
        // is skipped otherwise. Unlike show, dismiss is not posted to the main thread.
        if (remoteViews != null) {
            NetworkUtils.cancelNotification(AppGlobals.getAppContext(), 1000);
            remoteViews = null;
        }
        if (closeReceiver != null) {
            AppGlobals.getAppContext().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }

    public void setActivityClassName(String className) {
        activityClassName = className;
    }

    private void setContentClickIntent(Context context, RemoteViews remoteViews) {
        if (TextUtils.isEmpty(activityClassName))
            return;

        // The target activity class is loaded by name. If loading fails, the stack trace is
        // printed and the notification gets no content click.
        Class clazz = null;
        try {
            clazz = Class.forName(activityClassName);
        } catch (Throwable ret) {
            ret.printStackTrace();
            return;
        }

        Intent notificationIntent = new Intent(context, clazz);
        // Request codes differ per button: content 5, close 0, prev 1, pause 2, next 3, play 6.
        // This keeps each PendingIntent a separate entry, and FLAG_UPDATE_CURRENT reuses and
        // updates a matching one.
        PendingIntent contentPendint = PendingIntent.getActivity(context, 5, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notice, contentPendint);
    }

    private void setCloseIntent(Context context, RemoteViews remoteViews) {
        Intent nextIntent = new Intent();
        nextIntent.setAction("weltezo.notice.action.close");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_close, pendingIntent);
    }

    private void setPrevButton(Context context, RemoteViews remoteViews, boolean hasPrev) {
        Intent preIntent = new Intent();
        preIntent.setAction("weltezo.notice.action.prev");
        int requestCode = 1;
        PendingIntent prePendint = PendingIntent.getBroadcast(context, requestCode, preIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_prev, prePendint);

        // The prev PendingIntent is attached either way. When stepping back is unavailable, only
        // the icon changes, to a copy tinted with the secondary text colour and drawn as a bitmap.
        if (hasPrev) {
            remoteViews.setImageViewResource(R.id.widget_prev, R.drawable.ic_player_prev);
        } else {
            Bitmap bitmap = BitmapUtils.drawableToBitmap(
                    DrawableUtils.tintDrawable(R.drawable.ic_player_prev,
                            context.getResources().getColor(R.color.textColorSecondary)));
            remoteViews.setImageViewBitmap(R.id.widget_prev, bitmap);
        }
    }

    private void setPlayButton(Context context, RemoteViews remoteViews, PlayInfo info) {
        Intent playIntent = new Intent();

        int requestCode;
        // A tap sends pause while playing and play otherwise, each under its own request code.
        if (info.playing) {
            playIntent.setAction("weltezo.notice.action.pause");
            requestCode = 2;
        } else {
            playIntent.setAction("weltezo.notice.action.play");
            requestCode = 6;
        }

        PendingIntent playPendint = PendingIntent.getBroadcast(context, requestCode, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_play, playPendint);
    }

    private void setNextButton(Context context, RemoteViews remoteViews, boolean hasNext) {
        Intent nextIntent = new Intent();
        nextIntent.setAction("weltezo.notice.action.next");
        PendingIntent nextPendint = PendingIntent.getBroadcast(context, 3, nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_next, nextPendint);

        // Same scheme as prev: the button is always clickable, and a tinted bitmap icon stands in
        // when no next item is available.
        if (hasNext) {
            remoteViews.setImageViewResource(R.id.widget_next, R.drawable.ic_player_next);
        } else {
            Bitmap bitmap = BitmapUtils.drawableToBitmap(DrawableUtils.tintDrawable(R.drawable.ic_player_next, context.getResources().getColor(R.color.textColorSecondary)));
            remoteViews.setImageViewBitmap(R.id.widget_next, bitmap);
        }
    }

    @SuppressLint("NewApi")
    private void buildNotification(PlayInfo info) {
        Context appContext = AppGlobals.getAppContext();

        // All click intents are set on remoteViews before it is passed as both the collapsed and
        // the expanded content view.
        setContentClickIntent(appContext, remoteViews);
        setCloseIntent(appContext, remoteViews);
        setPlayButton(appContext, remoteViews, info);
        setPrevButton(appContext, remoteViews, info.prevEnabled);
        setNextButton(appContext, remoteViews, info.nextEnabled);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                appContext,
                appContext.getString(R.string.player_notification_channel));
        builder.setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setCustomContentView(remoteViews)
                .setCustomBigContentView(remoteViews);
        Notification notification = builder.build();
        // Assigning rather than OR-ing replaces every flag build() set, leaving only ongoing and
        // no-clear.
        notification.flags = Notification.FLAG_ONGOING_EVENT |
                Notification.FLAG_NO_CLEAR;

        // The hint toast shows only until the preference, which defaults to true, is written
        // false; that happens right after the first toast.
        if (shouldShowFirstTip()) {
            ToastUtil.showLongText("打开通知栏暂停播放");
            markFirstTipShown();
        }

        // Uses id 1000, the same id dismiss passes to cancelNotification.
        NetworkUtils.showNotification(AppGlobals.getAppContext(),
                notification, 1000);
    }

    private boolean shouldShowFirstTip() {
        return PreferenceUtils.getBooleanOrDefault(
                AppGlobals.getAppContext(),
                "first_time_player_notification", true);
    }

    private void markFirstTipShown() {
        PreferenceUtils.putBoolean(
                AppGlobals.getAppContext(),
                "first_time_player_notification", false);
    }
}
