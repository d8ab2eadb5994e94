package com.draratro.android;

import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.weltezo.android.manager.AppKeys;

import backend.BackendClient;
import backend.BackendServer;

/**
 * The backend stand-in the tests share: ApiClient reads its base URL once, so one server serves
 * the whole run. Tests put their data on it through its own API ({@link #client()}).
 */
public final class TestBackend {
    private static BackendServer server;

    private TestBackend() {
    }

    public static synchronized BackendServer get() {
        if (server == null) {
            server = new BackendServer();
            server.guard(SecurityGuardManager.SECRET, AppKeys.appKey);
            try {
                System.setProperty("api.base.url", server.start(0));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** A client of another user's app, registered under the given phone number. */
    public static BackendClient client(String phone) throws Exception {
        BackendClient client = new BackendClient(get().url(), SecurityGuardManager.SECRET, AppKeys.appKey);
        client.register(get(), phone);
        return client;
    }
}
