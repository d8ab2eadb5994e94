// Stand-in for the Weibo share SDK (4.x API, not served): the share result callback.
package com.sina.weibo.sdk.share;

public interface WbShareCallback {

    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
