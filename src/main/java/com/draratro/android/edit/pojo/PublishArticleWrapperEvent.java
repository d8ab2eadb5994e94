/*
 * Event pairing a local article id with its publish info and the resulting Article. All three are
 * set once in the constructor and exposed as public fields.
 */
package com.draratro.android.edit.pojo;

import com.draratro.android.article.pojo.Article;

public class PublishArticleWrapperEvent {
    public long localArticleId;
    public ArticlePublishInfo articlePublishInfo;
    public Article article;

    public PublishArticleWrapperEvent(long localArticleId, ArticlePublishInfo articlePublishInfo, Article article) {
        this.localArticleId = localArticleId;
        this.articlePublishInfo = articlePublishInfo;
        this.article = article;
    }
}
