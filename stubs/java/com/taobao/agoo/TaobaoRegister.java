// Stand-in for the Agoo push SDK's registration entry point (TaobaoRegister). There is no Agoo
// gateway: registration gives this install a locally generated device token (kept in preferences),
// and registration, alias set and removal and the vendor channels go to a pluggable Link (set by
// the backend stand-in). With no link set, or when the link fails, the operation is reported as
// failed, as when the gateway cannot be reached. Pushes for this install come back through deliver,
// which hands them to the app's message service. Callbacks run on the main thread.
package com.taobao.agoo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class TaobaoRegister {

    private static final String TAG = "TaobaoRegister";

    /** The link to the push server: takes this install's registrations. Throwing reports a failure. */
    public interface Link {
        void register(String appKey, String deviceToken, String ttid) throws Exception;

        /** Sets the alias of the install; a null alias removes it. */
        void setAlias(String deviceToken, String alias) throws Exception;

        void registerVendor(String deviceToken, String vendor, String vendorAppId) throws Exception;
    }

    private interface Call {
        void run(Link link) throws Exception;
    }

    private static volatile Link link;
    private static String messageService;
    private static Context appContext;
    private static String deviceToken;

    public static void setLink(Link newLink) {
        link = newLink;
    }

    /** Names the app's service that receives Agoo messages. */
    public static void setAgooMsgReceiveService(String serviceClassName) {
        messageService = serviceClassName;
        Log.d(TAG, "message service: " + serviceClassName);
    }

    /** Registers this install (again, once registered in this process); the callback gets its device token. */
    public static void register(Context context, String tag, String appKey, String appSecret, String ttid,
            IRegister callback) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("agoo_stand_in", Context.MODE_PRIVATE);
        String token = deviceToken != null ? deviceToken : prefs.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("device_token", token).apply();
        }
        deviceToken = token;
        Log.d(TAG, "register tag=" + tag + ", appKey=" + appKey + ", ttid=" + ttid);
        String error = call(l -> l.register(appKey, deviceToken, ttid));
        if (callback != null) {
            mainHandler().post(() -> {
                if (error == null) {
                    callback.onSuccess(deviceToken);
                } else {
                    callback.onFailure("-1", error);
                }
            });
        }
    }

    /** Removes the alias. */
    public static void removeAlias(Context context, ICallback callback) {
        done(callback, call(l -> l.setAlias(deviceToken, null)));
    }

    /** Sets the alias (the user id) of this install. */
    public static void setAlias(Context context, String newAlias, ICallback callback) {
        done(callback, call(l -> l.setAlias(deviceToken, newAlias)));
    }

    /** Binds this install to Agoo: it must have registered. */
    public static void bindAgoo(Context context, ICallback callback) {
        done(callback, deviceToken == null ? "not registered" : null);
    }

    /** A vendor channel (the vendor registrars) registers for this install. */
    public static void registerVendor(String vendor, String vendorAppId) {
        String error = call(l -> l.registerVendor(deviceToken, vendor, vendorAppId));
        if (error != null) {
            Log.w(TAG, "vendor " + vendor + " registration failed: " + error);
        }
    }

    /**
     * Hands a push (the message JSON) for the install with this token to the app's message
     * service, as its "body" extra. Returns false when it is not for this install or the app has
     * named no message service.
     */
    public static boolean deliver(String toDeviceToken, String body) {
        if (toDeviceToken == null || !toDeviceToken.equals(deviceToken) || messageService == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(appContext, messageService).putExtra("body", body);
        mainHandler().post(() -> {
            try {
                TaobaoBaseIntentService service = (TaobaoBaseIntentService) Class.forName(messageService)
                        .getDeclaredConstructor().newInstance();
                service.onMessage(appContext, intent);
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "cannot create service " + messageService, e);
            }
        });
        return true;
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private static String call(Call call) {
        Link l = link;
        if (l == null || deviceToken == null) {
            return "no connection";
        }
        try {
            call.run(l);
            return null;
        } catch (Exception e) {
            Log.w(TAG, "push server call failed", e);
            return String.valueOf(e.getMessage());
        }
    }

    private static void done(ICallback callback, String error) {
        if (callback != null) {
            mainHandler().post(() -> {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onFailure("-1", error);
                }
            });
        }
    }
}
