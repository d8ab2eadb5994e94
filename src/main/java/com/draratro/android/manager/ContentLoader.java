/*
 * Process-wide singleton, created lazily by the holder-class idiom, that fires a readContent
 * request and only logs the outcome; nothing is returned to the caller.
 */
package com.draratro.android.manager;

import android.annotation.SuppressLint;
import android.util.Log;

import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;

import io.reactivex.schedulers.Schedulers;

public class ContentLoader {

    private static class InstanceHolder {
        private static ContentLoader instance = new ContentLoader();
    }

    private ContentLoader() {

    }

    public static ContentLoader getInstance() {
        return InstanceHolder.instance;
    }

    @SuppressLint("CheckResult")
    public void loadContent(int eyesId, long beginTime, long endTime, float threshold) {
        // checkSuccess turns a failing envelope into an error, so non-OK codes reach the error
        // logger; the returned Disposable is dropped, so the request cannot be cancelled from
        // here.
        ApiClient.getInstance().getApiService().readContent(eyesId, beginTime, endTime, threshold)
                .compose(ResponseTransformers.checkSuccess())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(response -> AppLogger.debug("success " + response), e -> AppLogger.error("failure " + Log.getStackTraceString(e)));

    }

}
