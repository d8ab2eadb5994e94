package com.weltezo.android.polo;

/**
 * Token of the speech recognition service: tk with its appKey, valid until expireTime (epoch
 * seconds).
 */
public class NlsToken {
    public String tk;
    public String appKey;
    public long expireTime;
}
