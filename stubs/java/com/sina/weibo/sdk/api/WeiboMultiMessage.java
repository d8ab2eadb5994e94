// Stand-in for the Weibo share SDK (4.x API, not served): one share message.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
