/*
 * Keeps an Nls token as JSON in preferences. isTokenExpired loads the token and checks it, and
 * fetchToken requests a new one from the server and saves it. A token counts as expired when it is
 * missing, when tk or appKey is empty, or when it is within thirty minutes of expireTime, measured
 * in seconds. Failed fetches are retried up to two times, tracked by a retryCount field shared by
 * every call.
 */
package com.weltezo.android.manager;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.weltezo.android.polo.NlsToken;
import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;

import io.reactivex.functions.Consumer;

public class NlsTokenManager {
    private static NlsTokenManager instance;
    private int retryCount = 0;

    private NlsTokenManager() {

    }

    public static synchronized NlsTokenManager getInstance() {
        if (instance == null) {
            instance = new NlsTokenManager();
        }

        return instance;
    }

    public boolean isTokenExpired() {
        //如果token或者appKey是空的，那么返回true。
        NlsToken token = loadToken();
        if (null == token || TextUtils.isEmpty(token.tk) || TextUtils.isEmpty(token.appKey)) {
            AppLogger.info("Nls token or/and appKey is null");
            return true;
        }

        AppLogger.debug("NlsToken: " + new Gson().toJson(token));

        //判断Token是否过期的时间临界点：过期时间小于 现在时间 + 1/2小时。
        long currentTime = System.currentTimeMillis() / 1000;
        AppLogger.debug("currentTime: " + currentTime + "  , expireTime: " + token.expireTime + "   " + (token.expireTime - 30 * 60));
        // Both values are in seconds. Example: with expireTime 10000 the threshold is 8200, so the
        // token is still valid at 8200 and counts as expired at 8201.
        if (currentTime > token.expireTime - 30 * 60) {
            AppLogger.info("Nls token is invalid");
            return true;
        }

        return false;
    }

    /**
     * Returns null when nothing is stored. Gson also gives null if the stored text is the JSON
     * literal null.
     */
    public NlsToken loadToken() {
        Gson gson = new Gson();
        String tokenJson = PreferenceUtils.getString2(AppGlobals.getAppContext(), "key_nls_token");
        if (TextUtils.isEmpty(tokenJson)) {
            return null;
        }

        return gson.fromJson(tokenJson, NlsToken.class);
    }

    @SuppressLint("CheckResult")
    public void fetchToken() {
        // The request runs on the io scheduler and both callbacks run on the main thread, so
        // retryCount is only touched there.
        ApiClient.getInstance().getApiService().getNlsToken(
        ).compose(
                ResponseTransformers.extractData()
        ).subscribeOn(
                io.reactivex.schedulers.Schedulers.io()
        ).observeOn(
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread()
        ).subscribe(
                new Consumer<NlsToken>() {
                    @Override
                    public void accept(NlsToken token) throws Exception {
                        AppLogger.debug("Get nls token: " + new Gson().toJson(token));
                        // Success resets the count, so a later failure gets its full two retries.
                        retryCount = 0;

                        PreferenceUtils.putString(AppGlobals.getAppContext(), "key_nls_token", new Gson().toJson(token));
                    }
                },

                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error("Get nls token error: " + throwable);

                        // Example: the first failure retries with the count going from 0 to 1, and
                        // the second from 1 to 2. The third resets the count to 0 and stops, so
                        // one call makes at most three requests.
                        if (retryCount < 2) {
                            fetchToken();
                            retryCount++;
                        } else {
                            retryCount = 0;
                        }
                    }
                }
        );
    }
}
