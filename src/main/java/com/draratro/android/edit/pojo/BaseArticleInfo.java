/*
 * Abstract holder of article fields shared by subclasses: id, creation time, text, engagement
 * counts, author, tags and share link, plus a publish state kept on the device.
 */
package com.draratro.android.edit.pojo;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

public abstract class BaseArticleInfo {
    public static final int NO_ID = -1;
    public long id;
    public long createTime;
    public String title;
    public String abstractContent;
    public int isFeatured;
    public int likeCount;
    public int isLiked;
    public int commentCount;
    public int shareCount;
    public int auditStatus;
    public User userInfo;
    public int progress;
    /**
     * Starts as an immutable empty list so readers need no null check; assign a new list instead
     * of adding to this one.
     */
    public List<HashTagInfo> tagList = Collections.emptyList();
    public String shareUrl;
    @PublishState
    public int publishState = PublishState.NONE; //本地发布状态
    public int isAnonymous;


    /**
     * Source-only annotation that gives lint the allowed publishState values and leaves nothing at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PublishState {
        int NONE = 0;
        int PUBLISHING = 1;
        int SUCCEEDED = 2;
        int FAILED = 3;
    }

}
