// Stand-in for the Agoo Xiaomi push channel registration (MiPushRegistar). There is no vendor
// push service here: registration records the channel with the push server through the Agoo
// stand-in (TaobaoRegister).
package org.android.agoo.xiaomi;

import android.content.Context;

import com.taobao.agoo.TaobaoRegister;

public class MiPushRegistar {

    public static void register(Context context, String appId, String appKey) {
        TaobaoRegister.registerVendor("xiaomi", appId);
    }
}
