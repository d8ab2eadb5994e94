// Stand-in for the Agoo Xiaomi push channel registration (MiPushRegistar), under the short name
// the app's code uses. The vendor channel is not available here: registration only logs that.
package org.android.agoo.xiaomi;

import android.content.Context;
import android.util.Log;

public class a {

    public static void a(Context context, String appId, String appKey) {
        Log.w("MiPushRegistar", "vendor push channel not available");
    }
}
