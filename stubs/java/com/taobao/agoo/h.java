// Stand-in for the Agoo push SDK's registration entry point (TaobaoRegister), kept under the
// short name the app's code uses. There is no Agoo gateway: registration gives this install a
// locally generated device token (kept in preferences), and binding, alias set and alias removal
// succeed locally. Callbacks run on the main thread.
package com.taobao.agoo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class h {

    private static final String TAG = "TaobaoRegister";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static String messageService;
    private static String alias;

    /** Names the app's service that receives Agoo messages. */
    public static void a(String serviceClassName) {
        messageService = serviceClassName;
        Log.d(TAG, "message service: " + serviceClassName);
    }

    /** Registers this install; the callback gets its device token. */
    public static void a(Context context, String tag, String appKey, String appSecret, String ttid, g callback) {
        SharedPreferences prefs = context.getSharedPreferences("agoo_stand_in", Context.MODE_PRIVATE);
        String deviceToken = prefs.getString("device_token", null);
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString();
            prefs.edit().putString("device_token", deviceToken).apply();
        }
        final String token = deviceToken;
        Log.d(TAG, "register tag=" + tag + ", appKey=" + appKey + ", ttid=" + ttid);
        if (callback != null) {
            mainHandler.post(() -> callback.a(token));
        }
    }

    /** Removes the alias. */
    public static void a(Context context, f callback) {
        alias = null;
        succeed(callback);
    }

    /** Sets the alias (the user id) of this install. */
    public static void a(Context context, String newAlias, f callback) {
        alias = newAlias;
        succeed(callback);
    }

    /** Binds this install to Agoo. */
    public static void b(Context context, f callback) {
        succeed(callback);
    }

    private static void succeed(f callback) {
        if (callback != null) {
            mainHandler.post(callback::a);
        }
    }
}
