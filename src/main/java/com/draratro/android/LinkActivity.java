/*
 * Trampoline activity with no visible content. Each incoming intent, whether at creation or
 * delivered later through onNewIntent, goes to one handler. That handler reports a message click
 * when the notification flag is set, passes the intent's data URI to DeepLinkRouter and then
 * finishes.
 */
package com.draratro.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.weltezo.android.util.DeepLinkRouter;
import com.draratro.android.stat.Stat;

/**
 * 纯粹用来做 deep link 的处理
 */

public class LinkActivity extends AppCompatActivity {
    /**
     * Only when this extra is true are the three message extras below read and sent as an
     * outside_page/msg_click hit.
     */
    public static final String EXTRA_FROM_NOTIFICATION = "extra_from_notification";
    public static final String EXTRA_MSG_TYPE = "extra_msg_type";
    public static final String EXTRA_MSG_ID = "extra_msg_id";
    public static final String EXTRA_MSG_TMEPLATE_ID = "extra_msg_temp_id";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onHandleNewIntent(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onHandleNewIntent(intent);
    }

    private void onHandleNewIntent(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
            // Missing extras come back as null strings and are put into the hit as they are.
            String msgType = intent.getStringExtra(EXTRA_MSG_TYPE);
            String msgId = intent.getStringExtra(EXTRA_MSG_ID);
            String templateId = intent.getStringExtra(EXTRA_MSG_TMEPLATE_ID);
            Stat.customHit("outside_page", "msg_click")
                    .put("qe_msg_type", msgType)
                    .put("qe_msg_id", msgId)
                    .put("qe_msg_template_id", templateId)
                    .send2();
        }

        // 有可能是 deep link
        DeepLinkRouter.openUri(this, intent.getData(), true);
        // finish runs after routing whatever the URI was, so this activity does not stay open
        // behind the screen it routes to.
        finish();
    }
}
