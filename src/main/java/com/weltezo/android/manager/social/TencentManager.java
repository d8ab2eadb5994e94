/*
 * Lazily creates and keeps one Tencent SDK client for the process, built from the first caller's
 * context and a fixed app id string.
 */
package com.weltezo.android.manager.social;

import android.content.Context;

import com.tencent.tauth.Tencent;

public class TencentManager
{

    private static TencentManager instance;

    private Tencent tencent;


    private TencentManager(Context context)
    {
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
    }

    public static TencentManager getInstance(Context context)

    {
        if (instance == null)
        {
            instance = new TencentManager(context);
        }
        return instance;
    }

    public Tencent getTencent()
    {
        return tencent;
    }
}
