/*
 * Turns a start intent carrying the action "weltezo.action.RECEIVE_COMMENT_NOTIFICATION" into a
 * NewUnreadNotificationEvent on the default EventBus. IPCMessageService passes this class to the
 * messenger's init.
 */
package com.weltezo.android.message.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.draratro.android.notification.pojo.NewUnreadNotificationEvent;

import org.greenrobot.eventbus.EventBus;

public class MainProcessService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service after its process is killed.
        if (intent != null) {
            if ("weltezo.action.RECEIVE_COMMENT_NOTIFICATION".equals(intent.getAction())) {
                EventBus.getDefault().post(new NewUnreadNotificationEvent());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // binding is not supported
        return null;
    }
}
