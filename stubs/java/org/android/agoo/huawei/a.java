// Stand-in for the Agoo Huawei push channel registration (HuaWeiRegister), under the short name
// the app's code uses. There is no vendor push service here:
// registration records the channel with the push server through the Agoo stand-in (h).
package org.android.agoo.huawei;

import android.app.Application;

import com.taobao.agoo.h;

public class a {

    public static void a(Application application) {
        h.registerVendor("huawei", null);
    }
}
