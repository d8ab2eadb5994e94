/*
 * Holds the Java-side fields of a native-backed bridge: a volatile static instance slot, a
 * five-thread pool and the Context given to the private constructor.
 */
package com.mobile.auth.gatewayauth.bridge;

import android.content.Context;

import com.mobile.auth.gatewayauth.AuthRequest;
import com.mobile.auth.gatewayauth.model.UStruct;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Method bodies are implemented in the native library loaded below.
public class AuthBridge {

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    private static volatile AuthBridge instance;
    /**
     * Created with each instance; a fixed pool runs at most five tasks at once and queues the
     * rest.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    private Context context;


    private AuthBridge(Context context) {
        this.context = context;
    }

    public static native AuthBridge a(Context context);

    public final native void a(AuthRequest callback, String taskId);

    public final native void a(UStruct uResult, String msg, String path);

    public final native void a(UStruct response);

}
