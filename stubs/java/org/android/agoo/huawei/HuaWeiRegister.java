// Stand-in for the Agoo Huawei push channel registration (HuaWeiRegister). There is no vendor
// push service here: registration records the channel with the push server through the Agoo
// stand-in (TaobaoRegister).
package org.android.agoo.huawei;

import android.app.Application;

import com.taobao.agoo.TaobaoRegister;

public class HuaWeiRegister {

    public static void register(Application application) {
        TaobaoRegister.registerVendor("huawei", null);
    }
}
