// Stand-in for the Agoo OPPO push channel registration (OppoRegister). There is no vendor
// push service here: registration records the channel with the push server through the Agoo
// stand-in (TaobaoRegister).
package org.android.agoo.oppo;

import android.content.Context;

import com.taobao.agoo.TaobaoRegister;

public class OppoRegister {

    public static void register(Context context, String appKey, String appSecret) {
        TaobaoRegister.registerVendor("oppo", appKey);
    }
}
