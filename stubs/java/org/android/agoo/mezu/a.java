// Stand-in for the Agoo Meizu push channel registration (MeizuRegister), under the short name
// the app's code uses. The vendor channel is not available here: registration only logs that.
package org.android.agoo.mezu;

import android.content.Context;
import android.util.Log;

public class a {

    public static void a(Context context, String appId, String appKey) {
        Log.w("MeizuRegister", "vendor push channel not available");
    }
}
