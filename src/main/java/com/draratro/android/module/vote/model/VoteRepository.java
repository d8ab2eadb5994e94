/*
 * Wraps two vote API calls, subscribing each on the IO scheduler and delivering results on the
 * Android main thread. fetchVote returns the raw response wrapper, while castVote unwraps the
 * payload with extractData.
 */
package com.draratro.android.module.vote.model;

import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.module.vote.pojo.VoteInfo;

import io.reactivex.Observable;

public class VoteRepository {
    public Observable<Response<VoteInfo>> fetchVote(long voteId) {
        return ApiClient.getInstance().getApiService().getVote(voteId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Emits the VoteInfo payload of the voting response; the option id is passed before the vote
     * id.
     */
    public Observable<VoteInfo> castVote(long optionId, long voteId) {
        return ApiClient.getInstance()
                .getApiService()
                .voting(optionId, voteId)
                .compose(
                        ResponseTransformers.extractData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }
}
