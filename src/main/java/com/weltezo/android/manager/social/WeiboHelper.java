package com.weltezo.android.manager.social;

import android.content.Context;

/**
 * Holds the application context for the Weibo handler, like WeChatHelper does for WeChat.
 */
public class WeiboHelper {

    private static WeiboHelper instance;
    private final Context context;

    /**
     * Created lazily without locking. The first caller's context is kept, and later ones are
     * ignored.
     */
    public static WeiboHelper getInstance(Context context) {
        if (instance == null) instance = new WeiboHelper(context);
        return instance;
    }

    private WeiboHelper(Context context) {
        this.context = context.getApplicationContext();
    }

}
