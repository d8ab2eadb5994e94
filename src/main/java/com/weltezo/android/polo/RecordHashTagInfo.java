package com.weltezo.android.polo;

/**
 * A hashtag suggested on the recording page (initConfigList recordHashTagList, hashtag
 * suggestion).
 */
public class RecordHashTagInfo {
    public long id;
    public String name;
}
