// Stand-in for the Agoo OPPO push channel registration (OppoRegister), under the short name the
// app's code uses. There is no vendor push service here:
// registration records the channel with the push server through the Agoo stand-in (h).
package org.android.agoo.b;

import android.content.Context;

import com.taobao.agoo.h;

public class b {

    public static void a(Context context, String appKey, String appSecret) {
        h.registerVendor("oppo", appKey);
    }
}
