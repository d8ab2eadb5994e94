package com.draratro.android.module.vote.model;

import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.module.vote.pojo.VoteInfo;

import io.reactivex.e;

public class VoteRepository {
    /**
     * Returns the whole Response without extracting its data, so callers must read the data from
     * it themselves.
     */
    public e<Response<VoteInfo>> fetchVote(long voteId) {
        return ApiClient.getInstance().getApi().getVote(voteId)
                .b(io.reactivex.schedulers.a.b())
                .a(io.reactivex.a.b.a.a());
    }

    /**
     * Unlike fetchVote, this extracts the data and emits only the updated VoteInfo.
     */
    public e<VoteInfo> castVote(long optionId, long voteId) {
        return ApiClient.getInstance()
                .getApi()
                .voting(optionId, voteId)
                .a(
                        ResponseTransformers.extractData())
                .b(io.reactivex.schedulers.a.b())
                .a(io.reactivex.a.b.a.a());
    }
}
