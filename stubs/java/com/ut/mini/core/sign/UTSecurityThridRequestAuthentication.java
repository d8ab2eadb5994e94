// Stand-in for the UT analytics SDK (not served): upload authentication by app key, kept as given.
package com.ut.mini.core.sign;

public class UTSecurityThridRequestAuthentication implements IUTRequestAuthentication {

    private final String appKey;
    private final String authCode;

    public UTSecurityThridRequestAuthentication(String appKey, String authCode) {
        this.appKey = appKey;
        this.authCode = authCode;
    }
}
