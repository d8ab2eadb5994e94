/*
 * Fetches pages of a tag's hot content items for the paging base class: loadPage asks the
 * hot-by-tag endpoint for the given page and size, strips the response wrapper, runs the call on
 * the IO scheduler and delivers the list on the Android main thread.
 */
package com.draratro.android.module.category;

import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.pojo.ContentItem;

import io.reactivex.Observable;

/**
 * 话题帖子热门模型
 */
public class HotArticleModel extends ListPageModel<ContentItem> {
  private int tagId;

  public HotArticleModel(int tagId) {
    this.tagId = tagId;
  }

  /**
   * Only pages requested after this call use the new id.
   */
  public void setTagId(int tagId) {
    this.tagId = tagId;
  }

  @Override
  protected Observable<ListData<ContentItem>> loadPage(int page, int pageSize) {
    return ApiClient.getInstance().getApiService().getHotContentListByTag(tagId, page, pageSize)
        .compose(ResponseTransformers.extractData())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
  }
}
