/*
 * Loads a tag's detail record and tracks whether a request is in flight. The loading flag is
 * raised when a subscriber attaches to the chain built by loadTagDetail, and lowered on the first
 * item or on an error, so callers can check isLoading before starting another load.
 */
package com.draratro.android.module.category;

import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.pojo.TagDetail;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * Tag详情模型
 */
public class TagDetailModel {
  private int tagId;
  private boolean loading;

  public TagDetailModel(int tagId) {
    this.tagId = tagId;
  }

  public void setTagId(int tagId) {
    this.tagId = tagId;
  }

  public boolean isLoading() {
    return loading;
  }

  /**
   * The chain is lazy: nothing is requested until subscription, and each subscribe issues a new
   * request.
   */
  protected Observable<TagDetail> loadTagDetail() {
    return ApiClient.getInstance().getApiService().getTagDetail(tagId)
        .compose(ResponseTransformers.extractData())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> loading = true)
        .doOnNext(this::onDetailLoaded)
        .doOnError((Consumer<Throwable>) this::onDetailFailed);
  }

  private void onDetailLoaded(TagDetail tagDetail) throws Exception {
    loading = false;
  }
  private void onDetailFailed(Throwable throwable) throws Exception {
    loading = false;
  }
}
