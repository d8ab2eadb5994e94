/*
 * Wraps a single VoteInfo in a mutable holder.
 */
package com.draratro.android.module.vote.event;

import com.draratro.android.module.vote.pojo.VoteInfo;

public class VoteInfoHolder {
    public VoteInfo info;

    public VoteInfoHolder(VoteInfo info) {
        this.info = info;
    }
}
