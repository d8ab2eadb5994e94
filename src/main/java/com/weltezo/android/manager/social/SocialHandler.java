/*
 * Base for platform handlers. init supplies the context and platform descriptor, and authorize or
 * share records the mode, listener and share item. Subclasses later report results through the
 * notify methods, which do nothing when no listener is set. onActivityResult and isInstalled
 * default to doing nothing and returning false.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class SocialHandler
{

    /**
     * Holds only the listener of the most recent authorize or share, so an earlier caller is no
     * longer notified once a new call starts.
     */
    private SocialListener listener;
    protected PlatformConfig.IPlatform platform;
    protected Context context;
    /**
     * Set to a Type value by authorize or share, and read by subclasses when a result arrives.
     */
    protected int shareType;
    protected IShareInfo shareInfo;

    public void init(Context context, PlatformConfig.IPlatform platform)
    {
        this.context = context;
        this.platform = platform;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface Type
    {
        int AUTH = 0x01;
        int SHARE = 0x02;
    }


    public <T> void authorize(Activity activity, SocialListener<T> listener)
    {
        this.shareType = Type.AUTH;
        this.listener = listener;
    }

    public <T> void share(Activity activity, IShareInfo shareInfo, SocialListener<T> listener)
    {
        this.shareType = Type.SHARE;
        this.shareInfo = shareInfo;
        this.listener = listener;
    }


    protected <T> void notifyComplete(Platform platform, T obj)
    {
        if (listener != null) listener.onComplete(platform, obj);
    }

    protected <T> void notifyError(Platform platform, String error)
    {
        if (listener != null) listener.onError(platform, error);
    }

    protected <T> void notifyCancel(Platform platform)
    {
        if (listener != null) listener.onCancel(platform);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    public boolean isInstalled(Context context)
    {
        return false;
    }
}
