package com.weltezo.android.manager.social;

/**
 * Login and share targets. QQ and QZONE use the same handler class, as do both WeChat targets.
 */
public enum Platform
{
    /**
     * 微信好友
     */
    WECHAT,

    /**
     * 朋友圈
     */
    WECHAT_MOMENT,

    /**
     * QQ好友
     */
    QQ,

    /**
     * QQ空间
     */
    QZONE,

    /**
     * 微博
     */
    WEIBO
}
