/*
 * Callbacks for one auth or share outcome, each tagged with its Platform.
 */
package com.weltezo.android.manager.social;

public interface SocialListener<T>
{

    void onComplete(Platform platform, T response);

    void onError(Platform platform, String error);

    void onCancel(Platform platform);
}
