/*
 * Passes each push intent the base service hands to onMessage to PushMessageHandler as a RECEIVED
 * action. The notification setting is left unchanged, unlike the vendor-click path, which switches
 * display off. NotificationClickReceiver only logs a click broadcast's action and message id.
 */
package com.weltezo.android.message.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weltezo.android.message.PushMessageHandler;
import com.weltezo.android.message.pojo.AgooPushMessage;
import com.draratro.android.log.AppLogger;
import com.taobao.agoo.TaobaoBaseIntentService;

public class DefaultAgooService extends TaobaoBaseIntentService {
    @Override
    protected void onMessage(Context context, Intent intent) {
        AppLogger.debug("received agoo push: %s", intent.getExtras());
        new PushMessageHandler(context, intent).dispatch(AgooPushMessage.Action.RECEIVED);
    }

    public static class NotificationClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.info(">>>>>>>>>> agoo receive: %s, %s", intent.getAction(), intent.getStringExtra("message_id"));
        }
    }
}
