/*
 * Loads pages of tags of one list type from the tag-list API, unwrapping the response and running
 * the call on the IO scheduler. For the "recommend" type only, each page is trimmed to five tags
 * plus a trailing "更多" item. Any error is also turned into an empty page instead of reaching the
 * subscriber. Other types pass both data and errors on unchanged.
 */
package com.draratro.android.module.category;

import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 话题列表Model
 */
public class TagListModel extends ListPageModel<HashTagInfo> {
  private String listType;

  public TagListModel(String listType) {
    this.listType = listType;
  }

  @Override
  protected Observable<ListData<HashTagInfo>> loadPage(int page, int pageSize) {
    return loadTagList(page, pageSize);
  }

  public Observable<ListData<HashTagInfo>> loadTagList(int page, int pageSize) {
    Observable<ListData<HashTagInfo>> source = ApiClient.getInstance().getApiService()
        .getTagList(page, pageSize, listType)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .compose(ResponseTransformers.extractData());

    // 推荐列表: 截断并添加一个"更多"Item, 出错时返回空列表
    if ("recommend".equals(listType)) {
      source = source.doOnNext(TagListModel::appendMoreItem)
          .onErrorReturn(TagListModel::emptyListOnError);
    }
    return source;
  }

  /**
   * 超过5个时只保留前5个, 并添加"更多"Item
   */
  private static void appendMoreItem(ListData<HashTagInfo> data) throws Exception {
    // A missing list becomes empty, so later code never sees null.
    if (data.list == null) {
      data.list = new ArrayList<>();
    }
    // E.g. 8 tags become the first 5 plus the "更多" entry with id -1, giving 6 items; 5 or fewer
    // stay as they are, with no extra entry.
    if (data.list.size() > 5) {
      data.list = data.list.subList(0, 5);
      HashTagInfo moreTag = new HashTagInfo(-1L, "更多");
      data.list.add(moreTag);
    }
  }

  /**
   * 出错时，返回一个空的数据
   */
  private static ListData<HashTagInfo> emptyListOnError(Throwable e) throws Exception {
    // Lets the recommend list show nothing instead of failing.
    ListData<HashTagInfo> emptyData = new ListData<>();
    emptyData.list = Collections.emptyList();
    return emptyData;
  }
}
