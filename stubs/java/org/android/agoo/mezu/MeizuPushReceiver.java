// Stand-in for the Agoo Meizu push channel receiver, which the app's receiver extends. The
// vendor channel is not available here, so a broadcast it gets is only logged.
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MeizuPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("MeizuPushReceiver", "vendor push channel not available: " + intent);
    }
}
