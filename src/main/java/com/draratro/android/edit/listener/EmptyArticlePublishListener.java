/*
 * No-op implementation of the publish callback interface: every callback method has an empty body,
 * so it can stand in wherever a listener is needed or be subclassed to override only the callbacks
 * of interest.
 */
package com.draratro.android.edit.listener;

import com.draratro.android.edit.pojo.ArticlePublishInfo;

/**
 * 默认发布帖子时发布回调实现
 */
public class EmptyArticlePublishListener<T> implements OnArticlePublishListener<T> {
    @Override
    public void onStart(ArticlePublishInfo publishInfo) {
    }

    @Override
    public void onCancel(ArticlePublishInfo publishInfo) {
    }

    @Override
    public void onFailure(ArticlePublishInfo publishInfo, int errorCode, String msg) {
    }

    @Override
    public void onSuccess(ArticlePublishInfo publishInfo, T responseData) {
    }

    @Override
    public void onProgress(ArticlePublishInfo publishInfo) {
    }

    @Override
    public void onStateChange(ArticlePublishInfo publishInfo) {

    }
}
