/*
 * Callback delivering a VoteInfo on success, or no data on failure.
 */
package com.draratro.android.module.vote.listener;

import com.draratro.android.module.vote.pojo.VoteInfo;

public interface OnVoteResultListener {
    void onSuccess(VoteInfo voteInfo);

    void onFailure();
}
