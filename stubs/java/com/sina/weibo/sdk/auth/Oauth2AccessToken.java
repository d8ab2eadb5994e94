// Stand-in for the Weibo sign-in SDK (4.x API, not served): an access token, as the sign-in
// service issues it (uid, token, expiry).
package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

public class Oauth2AccessToken {

    private final String uid;
    private final String token;
    private final long expiresAt;

    public Oauth2AccessToken(String uid, String token, long expiresAt) {
        this.uid = uid;
        this.token = token;
        this.expiresAt = expiresAt;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresAt > System.currentTimeMillis();
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresTime() {
        return expiresAt;
    }
}
