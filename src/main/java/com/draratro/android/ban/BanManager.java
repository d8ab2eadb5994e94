/*
 * Bans a user through the API and announces the ban over the default EventBus. banUser returns an
 * Observable that sends no request until a caller subscribes. Each response that reaches doOnNext
 * then posts a BanEvent carrying the user id and day count.
 */
package com.draratro.android.ban;

import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public class BanManager {
    /**
     * doOnNext comes after observeOn, so the BanEvent is posted on the main thread, after
     * checkSuccess has processed the response.
     */
    public Observable<Response> banUser(long userId, int day) {
        return ApiClient.getInstance().getApiService().qxBan(userId, day)
                .compose(ResponseTransformers.checkSuccess())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(response -> postEvent(userId, day, response));

    }

    private static void postEvent(long userId, int day, Response response) throws Exception {
        BanEvent banEvent = new BanEvent(userId, day);
        EventBus.getDefault().post(banEvent);

    }

    public static class BanEvent {
        public long userId;
        /**
         * Holds the day count passed to banUser.
         */
        public int duration;

        public BanEvent(long userId, int duration) {
            this.userId = userId;
            this.duration = duration;
        }
    }
}
