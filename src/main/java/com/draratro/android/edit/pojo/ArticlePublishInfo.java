/*
 * Publish record for an article draft: it passes the draft id to the base publish info and keeps
 * its own copy in draftId, which toString prints beside the inherited state, id, upload list,
 * creation time and progress.
 */
package com.draratro.android.edit.pojo;

import com.draratro.android.publish.pojo.BasePublishInfo;

public class ArticlePublishInfo extends BasePublishInfo {
    public Long draftId;

    public ArticlePublishInfo(Long draftId) {
        super(draftId);
        this.draftId = draftId;
    }

    @Override
    public String toString() {
        return "ArticlePublishInfo{" +
            "state=" + state +
            ", id='" + id + '\'' +
            ", fileUploadInfoList=" + fileUploadInfoList +
            ", draftId='" + draftId + '\'' +
            ", createTime=" + createTime +
            ", currentProgress=" + currentProgress +
            '}';
    }
}
