/*
 * Wraps a VoteInfo as a generic content item, forwarding id, title and creation time from it and
 * falling back to -1 or an empty title when it is null.
 */
package com.draratro.android.module.vote.pojo;

import com.draratro.android.pojo.ContentItem;

import java.util.Objects;

public class VoteContentItem extends ContentItem<VoteInfo> {
    public VoteInfo voteInfo;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Because VoteInfo compares only ids, two items with equal superclass state and equal vote
        // ids are equal even if their counts differ.
        if (!super.equals(o)) return false;
        VoteContentItem that = (VoteContentItem) o;
        return Objects.equals(voteInfo, that.voteInfo);
    }

    @Override
    public long postId() {
        return voteInfo != null ? voteInfo.id : -1;
    }

    @Override
    public String title() {
        return voteInfo != null ? voteInfo.title : "";
    }

    @Override
    public long createTime() {
        return voteInfo != null ? voteInfo.createTime : -1L;
    }

    @Override
    public VoteInfo getData() {
        return voteInfo;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), voteInfo);
    }

    /**
     * Only the id is set, so VoteInfo.isValid() on this item's data returns false until the rest
     * is filled.
     */
    public static VoteContentItem construct(long voteId) {
        VoteContentItem contentItem = new VoteContentItem();
        contentItem.voteInfo = new VoteInfo();
        contentItem.voteInfo.id = voteId;

        return contentItem;
    }

    public static VoteContentItem construct(VoteInfo info) {
        VoteContentItem contentItem = new VoteContentItem();
        contentItem.voteInfo = info;

        return contentItem;
    }
}
