/*
 * Stores a bridge, a task id and an AuthRequest for a Runnable whose run body is native; the
 * library load repeats AuthBridge's, and a second load in the same class loader has no further
 * effect.
 */
package com.mobile.auth.gatewayauth.bridge;

import com.mobile.auth.gatewayauth.AuthRequest;

final class BridgeTask implements Runnable {

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    final AuthBridge outer;
    final AuthRequest callback;
    final String taskId;

    BridgeTask(AuthBridge bridge, String taskId, AuthRequest callback) {
        this.outer = bridge;
        this.taskId = taskId;
        this.callback = callback;
    }

    // Implemented in the native library.
    @Override
    public final native void run();
}
