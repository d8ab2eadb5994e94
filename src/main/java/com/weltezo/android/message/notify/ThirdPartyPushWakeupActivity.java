/*
 * Turns a push that arrives through a vendor channel into a click dispatch. onMessage moves to the
 * UI thread, builds a PushMessageHandler from the intent with notification display switched off,
 * dispatches CLICKED, then finishes the activity.
 */
package com.weltezo.android.message.notify;

import android.content.Intent;
import android.os.Bundle;

import com.weltezo.android.message.PushMessageHandler;
import com.weltezo.android.message.pojo.AgooPushMessage;
import com.draratro.android.log.AppLogger;
import com.taobao.agoo.BaseNotifyClickActivity;

public class ThirdPartyPushWakeupActivity extends BaseNotifyClickActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Push delivered through a vendor channel; handled on the UI thread
    @Override
    public void onMessage(Intent intent) {
        AppLogger.debug("received manufacture push: %s", intent.getExtras());
        runOnUiThread(() -> handlePushIntent(intent));
    }

    private void handlePushIntent(Intent intent) {
        PushMessageHandler handler = new PushMessageHandler(this, intent);
        // Display is turned off before dispatch because this path reports a click, not a new
        // arrival.
        handler.setShowNotif(false);
        handler.dispatch(AgooPushMessage.Action.CLICKED);
        // Finishing right after the dispatch means the activity leaves no screen of its own
        // behind.
        finish();
    }
}
