// Stand-in for the Agoo Meizu push channel registration (MeizuRegister). There is no vendor
// push service here: registration records the channel with the push server through the Agoo
// stand-in (TaobaoRegister).
package org.android.agoo.mezu;

import android.content.Context;

import com.taobao.agoo.TaobaoRegister;

public class MeizuRegister {

    public static void register(Context context, String appId, String appKey) {
        TaobaoRegister.registerVendor("meizu", appId);
    }
}
