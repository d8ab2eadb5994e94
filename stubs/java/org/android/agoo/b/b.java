// Stand-in for the Agoo OPPO push channel registration (OppoRegister), under the short name the
// app's code uses. The vendor channel is not available here: registration only logs that.
package org.android.agoo.b;

import android.content.Context;
import android.util.Log;

public class b {

    public static void a(Context context, String appKey, String appSecret) {
        Log.w("OppoRegister", "vendor push channel not available");
    }
}
