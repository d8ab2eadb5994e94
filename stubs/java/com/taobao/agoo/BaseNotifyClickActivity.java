// Stand-in for the Agoo push SDK: the activity a vendor push channel opens on a notification
// click. It passes the intent that opened it to onMessage.
package com.taobao.agoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseNotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onMessage(getIntent());
    }

    public abstract void onMessage(Intent intent);
}
