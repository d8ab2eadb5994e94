package com.draratro.android.edit.listener;

import com.draratro.android.edit.pojo.ArticlePublishInfo;

/**
 * 发布帖子时发布回调
 */
public interface OnArticlePublishListener<T> {

    /**
     * 发布开始
     */
    void onStart(ArticlePublishInfo publishInfo);

    /**
     * 发布取消
     */
    void onCancel(ArticlePublishInfo publishInfo);

    /**
     * 发布失败
     */
    void onFailure(ArticlePublishInfo publishInfo, int errorCode, String msg);

    /**
     * 发布成功
     */
    void onSuccess(ArticlePublishInfo publishInfo, T responseData);

    /**
     * 发布进度
     */
    void onProgress(ArticlePublishInfo publishInfo);

    /**
     * 发布状态步骤回调
     */
    void onStateChange(ArticlePublishInfo publishInfo);
}
