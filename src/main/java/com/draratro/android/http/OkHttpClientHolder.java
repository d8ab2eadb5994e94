/*
 * Holds the app's two OkHttp clients: a signed one built along with the holder, and a plain one
 * built on first request. Each runs SignatureInterceptor, body-level logging and
 * NoCacheInterceptor in that order. Because logging comes after signing, the logged request
 * already carries the added parameters and headers. Both clients share one disk cache.
 */
package com.draratro.android.http;

import android.content.Context;

import cn.uc.android.library.easyipc.util.IPCUtil;

import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.jetbrains.annotations.Nullable;

public class OkHttpClientHolder {

    private static volatile OkHttpClientHolder instance;

    private static OkHttpClient signedClient;

    private static OkHttpClient plainClient;

    private OkHttpClientHolder() {
        signedClient = new OkHttpClient.Builder()
                .addInterceptor(new SignatureInterceptor(true))
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                .addInterceptor(new NoCacheInterceptor())
                .cache(createCache())
                .build();

    }

    public static OkHttpClientHolder getInstance() {
        if (instance == null) {
            synchronized (OkHttpClientHolder.class) {
                if (instance == null) {
                    instance = new OkHttpClientHolder();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getSignedClient() {
        return signedClient;
    }

    /**
     * Synchronized so only one plain client is made. It reuses signedClient's Cache object, which
     * is already built because the constructor runs before any instance method can be called.
     */
    public synchronized OkHttpClient getPlainClient() {
        if (plainClient == null) {
            plainClient = new OkHttpClient.Builder()
                    .addInterceptor(new SignatureInterceptor(false))
                    .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                    .addInterceptor(new NoCacheInterceptor())
                    .cache(signedClient.cache())
                    .build();
        }
        return plainClient;
    }

    @Nullable
    private Cache createCache() {
        try {
            Context context = AppGlobals.getAppContext();
            String dirName = "cache-" + IPCUtil.getProcessName(context);
            File cacheDir = new File(context.getFilesDir(), dirName);
            cacheDir.mkdirs();
            // 10 * 1024 * 1024 * 2 is 20 MiB. The directory name includes the process name, so
            // each process of the app gets its own cache directory. On any exception, null is
            // returned and the client is built without a cache.
            return new Cache(cacheDir, 10 * 1024 * 1024 * 2);
        } catch (Exception e) {
            AppLogger.error("failed to create cache directory");
            e.printStackTrace();
            return null;
        }
    }
}
