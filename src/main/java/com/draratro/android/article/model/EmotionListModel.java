/*
 * Provides the paged emoji list for one category, requesting 20 items per page from the API on an
 * IO thread and delivering results on the main thread.
 */
package com.draratro.android.article.model;

import com.draratro.android.article.pojo.EmotionInfo;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;

import io.reactivex.Observable;

public class EmotionListModel extends ListPageModel<EmotionInfo> {

  private long categoryId;

  public EmotionListModel(long categoryId) {
    this.categoryId = categoryId;
    pageSize = 20;
    // Shifts the inherited start page by one before any page is loaded.
    currentPage = currentPage + 1;
  }

  @Override
  protected Observable<ListData<EmotionInfo>> loadPage(int page, int pageSize) {
    return ApiClient.getInstance()
        .getApiService()
        .getEmotionList(page, pageSize, categoryId)
        .compose(ResponseTransformers.extractData())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
  }
}
