/*
 * Process-wide singleton that sends follow and unfollow requests and tracks which user ids have a
 * request in flight. followUser marks the id, and the id is cleared when a response arrives, on
 * error, or when the subscription is disposed. isFollowing reports that marker. It does not report
 * whether the user is actually followed.
 */
package com.draratro.android.follow;

import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FollowManager {
    /**
     * Backed by ConcurrentHashMap, so it can be read and changed from any thread.
     */
    private Set<Long> followingUserIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private FollowManager() {

    }

    public static FollowManager getInstance() {
        return FollowManager.SingletonHolder.INSTANCE;
    }

    /**
     * True only between followUser adding the id and a result or dispose handler removing it.
     */
    public boolean isFollowing(long userId){
        return followingUserIds.contains(userId);
    }

    /**
     * The id is marked as soon as this is called, before anyone subscribes. The request runs on
     * the io scheduler and results arrive on the main thread. true is sent as 1 and false as -1.
     */
    public Observable<Response<Integer>> followUser(boolean follow, long userId) {
        followingUserIds.add(userId);
        return ApiClient.getInstance().getApiService().follow((int) userId, 3, follow ? 1 : -1)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext((data) -> this.onFollowSuccess(userId, data))
                .doOnError((Consumer<Throwable>) throwable -> this.onFollowFailure(userId, throwable))
                .doOnDispose(() -> followingUserIds.remove(userId));
    }


    private void onFollowSuccess(long userId, Response resp) throws Exception {
        followingUserIds.remove(userId);
    }

    private void onFollowFailure(long userId, Throwable throwable) throws Exception {
        followingUserIds.remove(userId);
    }


    /**
     * Holder class: INSTANCE is built when getInstance first touches this class.
     */
    private static class SingletonHolder {
        private static FollowManager INSTANCE = new FollowManager();
    }
}
