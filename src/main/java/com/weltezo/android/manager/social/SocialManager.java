/*
 * Process-wide entry point for social login and sharing. It creates one handler per Platform on
 * first use and caches it. On every authorize or share call it re-inits that handler with the
 * stored context and the PlatformConfig descriptor, then delegates to it. onActivityResult passes
 * each result to every cached handler, and each handler ignores codes it does not own.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class SocialManager
{

    private Context context;
    private final Map<Platform, SocialHandler> handlers = new HashMap<>();
    /**
     * Created on the first getInstance call with that call's context; later calls get the same
     * instance, and their context is not used.
     */
    private static SocialManager instance;

    private SocialManager(Context context)
    {
        this.context = context;
    }

    public static SocialManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new SocialManager(context);
        }

        return instance;
    }

    public SocialHandler getHandler(Platform platform)
    {
        // QQ and QZONE get separate QqHandler instances, which keeps each one's listener and mode
        // apart.
        if (handlers.get(platform) == null)
        {
            switch (platform)
            {
                case QQ:
                    handlers.put(platform, new QqHandler());
                    break;
                case QZONE:
                    handlers.put(platform, new QqHandler());
                    break;
                case WECHAT:
                    handlers.put(platform, new WeChatSocialHandler());
                    break;
                case WECHAT_MOMENT:
                    handlers.put(platform, new WeChatSocialHandler());
                    break;
                case WEIBO:
                    handlers.put(platform, new WeiboSocialHandler());
                    break;
            }
        }
        return handlers.get(platform);
    }


    public <T> void authorize(Activity activity, Platform platform, SocialListener<T> listener)
    {
        SocialHandler handler = getHandler(platform);
        // init runs before authorize each time, so a cached handler always has its platform
        // descriptor set first.
        handler.init(context, PlatformConfig.getPlatform(platform));
        handler.authorize(activity, listener);
    }

    public <T> void share(Activity activity, Platform platform, IShareInfo shareInfo, SocialListener<T> listener)
    {
        SocialHandler socialHandler = getHandler(platform);
        socialHandler.init(context, PlatformConfig.getPlatform(platform));
        socialHandler.share(activity, shareInfo, listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (Map.Entry<Platform, SocialHandler> entry : handlers.entrySet())
        {
            entry.getValue().onActivityResult(requestCode, resultCode, data);
        }
    }
}
