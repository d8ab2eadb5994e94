/*
 * Lets a caller force a network fetch for one request by setting a No-Cache header. When the
 * header reads true, it is stripped before sending and the request gets
 * CacheControl.FORCE_NETWORK.
 */
package com.draratro.android.http;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求头 No-Cache 为 true 时，移除该头并设置对应的 CacheControl
 */

public class NoCacheInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();

        final String NO_CACHE = "No-Cache";

        // Boolean.valueOf is false for a missing header and true only for "true" in any letter
        // case, so "1" or "yes" leave the request unchanged.
        boolean noCache = Boolean.valueOf(originalRequest.header(NO_CACHE));
        if (noCache) {
            originalRequest = originalRequest.newBuilder()
                    .removeHeader(NO_CACHE)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
        }
        return chain.proceed(originalRequest);
    }
}
