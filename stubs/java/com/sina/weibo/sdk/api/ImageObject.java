// Stand-in for the Weibo share SDK (4.x API, not served): the image part of a share.
package com.sina.weibo.sdk.api;

public class ImageObject {
    public String imagePath;
}
