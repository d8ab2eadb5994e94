/*
 * Event carrying a boxed id and the publish info for an article publish about to start.
 */
package com.draratro.android.edit.pojo;

public class StartPublishArticleEvent {
    public Long id;
    public ArticlePublishInfo articlePublishInfo;

    public StartPublishArticleEvent(Long id, ArticlePublishInfo articlePublishInfo) {
        this.id = id;
        this.articlePublishInfo = articlePublishInfo;
    }
}
