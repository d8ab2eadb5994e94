// Stand-in for the Agoo Meizu push channel registration (MeizuRegister), under the short name
// the app's code uses. There is no vendor push service here:
// registration records the channel with the push server through the Agoo stand-in (h).
package org.android.agoo.mezu;

import android.content.Context;

import com.taobao.agoo.h;

public class a {

    public static void a(Context context, String appId, String appKey) {
        h.registerVendor("meizu", appId);
    }
}
