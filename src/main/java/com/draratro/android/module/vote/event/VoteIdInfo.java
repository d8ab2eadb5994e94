/*
 * Pairs a vote id with its VoteInfo in a public-field holder.
 */
package com.draratro.android.module.vote.event;

import com.draratro.android.module.vote.pojo.VoteInfo;

public class VoteIdInfo {
    public long voteId;
    public VoteInfo info;

    public VoteIdInfo(long voteId, VoteInfo info) {
        this.voteId = voteId;
        this.info = info;
    }
}
