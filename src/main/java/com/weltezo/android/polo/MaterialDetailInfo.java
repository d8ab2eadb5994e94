/*
 * Plain holder for a material's author, hashtag, background image, audio and its duration, read
 * text and share link.
 */
package com.weltezo.android.polo;

public class MaterialDetailInfo {
    public long id;
    public User publishAuthorInfo;

    // hashTagID
    public long hashTagId;
    public String hashTagName;

    public String bgImgUrl;
    public String audioUrl;
    public int audioDuration;

    public long publishId;
    public String readText;

    public String shareUrl;
}
