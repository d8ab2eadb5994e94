/*
 * Static registry that maps each Platform value to an IPlatform descriptor, which only reports the
 * Platform it stands for. The static block fills the map once at class load. QQ and QZONE both use
 * QqPlatform, and the two WeChat targets both use WechatPlatform. Handlers receive these
 * descriptors through getPlatform and branch on getName.
 */
package com.weltezo.android.manager.social;

import java.util.HashMap;
import java.util.Map;

public class PlatformConfig
{


    public static class WechatPlatform implements IPlatform
    {

        private final Platform name;

        @Override
        public Platform getName()
        {
            return name;
        }

        /**
         * The wrapped value decides which target a shared handler type serves, for example WECHAT
         * versus WECHAT_MOMENT.
         */
        public WechatPlatform(Platform weChatSession)
        {
            this.name = weChatSession;
        }
    }

    public static class QqPlatform implements IPlatform
    {
        private final Platform name;

        @Override
        public Platform getName()
        {
            return name;
        }

        public QqPlatform(Platform qq)
        {
            this.name = qq;
        }
    }

    public static class WeiboPlatform implements IPlatform
    {

        private final Platform name;

        @Override
        public Platform getName()
        {
            return name;
        }

        public WeiboPlatform(Platform weChatSession)
        {
            this.name = weChatSession;
        }
    }

    public interface IPlatform
    {
        Platform getName();
    }


    /**
     * getPlatform returns null for any Platform that has no entry here.
     */
    public static Map<Platform, IPlatform> platforms = new HashMap<>();

    static
    {
        platforms.put(Platform.QQ, new QqPlatform(Platform.QQ));
        platforms.put(Platform.QZONE, new QqPlatform(Platform.QZONE));
        platforms.put(Platform.WECHAT, new WechatPlatform(Platform.WECHAT));
        platforms.put(Platform.WECHAT_MOMENT, new WechatPlatform(Platform.WECHAT_MOMENT));
        platforms.put(Platform.WEIBO, new WeiboPlatform(Platform.WEIBO));
    }

    public static IPlatform getPlatform(Platform platform)
    {
        return platforms.get(platform);
    }
}
