/*
 * Event value that bundles a local article id with its publish info and article, so one object
 * carries a publish update.
 */
package com.draratro.android.edit.pojo;

public class PublishArticleEvent {
    public long localArticleId;
    public ArticlePublishInfo articlePublishInfo;
    public BaseArticleInfo article;

    public PublishArticleEvent(long localArticleId, ArticlePublishInfo articlePublishInfo, BaseArticleInfo article) {
        this.localArticleId = localArticleId;
        this.articlePublishInfo = articlePublishInfo;
        this.article = article;
    }

}
