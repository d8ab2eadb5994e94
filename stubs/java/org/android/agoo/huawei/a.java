// Stand-in for the Agoo Huawei push channel registration (HuaWeiRegister), under the short name
// the app's code uses. The vendor channel is not available here: registration only logs that.
package org.android.agoo.huawei;

import android.app.Application;
import android.util.Log;

public class a {

    public static void a(Application application) {
        Log.w("HuaWeiRegister", "vendor push channel not available");
    }
}
