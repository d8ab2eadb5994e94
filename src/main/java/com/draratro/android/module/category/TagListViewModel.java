/*
 * Supplies the tag list page's data. model() builds a paging model once and delegates to a
 * TagListModel of type "activity". That model fires VME_TAG_LIST_LOADED on every loaded page, or
 * VME_FAILED_TO_LOAD_TAG_LIST on an error, which the activity uses to leave its loading view.
 */
package com.draratro.android.module.category;

import android.app.Application;

import androidx.annotation.NonNull;

import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.http.ListData;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * 话题列表ViewModel
 */
public class TagListViewModel extends ListPageViewModel<HashTagInfo> {
  public static final String VME_TAG_LIST_LOADED = "vme_tag_list_loaded";
  public static final String VME_FAILED_TO_LOAD_TAG_LIST = "vme_failed_to_load_tag_list";
  private ListPageModel<HashTagInfo> mTagListModel;


  public TagListViewModel(@NonNull Application application) {
    super(application);
  }

  @Override
  protected ListPageModel<HashTagInfo> model() {
    // Created on first use and reused by later refreshes.
    if (mTagListModel == null) {
      mTagListModel = new ListPageModel<HashTagInfo>() {
        // Not "recommend", so errors are not turned into empty pages and do reach onTagListFailed.
        TagListModel tagListSource = new TagListModel("activity");

        @Override protected Observable<ListData<HashTagInfo>> loadPage(int page, int pageSize) {
          return tagListSource.loadTagList(page, pageSize)
              .doOnNext(this::onTagListLoaded)
              .doOnError((Consumer<Throwable>) this::onTagListFailed);
        }

        private void onTagListLoaded(ListData data) throws Exception {
          TagListViewModel.this.fireEvent(VME_TAG_LIST_LOADED);
        }

        private void onTagListFailed(Throwable throwable) throws Exception {
          TagListViewModel.this.fireEvent(VME_FAILED_TO_LOAD_TAG_LIST);
        }
      };
    }
    return mTagListModel;
  }
}
