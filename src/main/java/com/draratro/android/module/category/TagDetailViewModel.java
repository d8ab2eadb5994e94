/*
 * Backs the tag detail page, which shows a tag's header data above two switchable article lists,
 * hot and newest. setTagId must run before refresh, since it creates or retargets the three models
 * and clears the held detail. refresh loads the detail when none is held or loading, then
 * refreshes whichever list model is selected. Each page that arrives is first adjusted from the
 * detail's ext config, then passed to the base class and copied into that tab's cache. Switching
 * tabs republishes the other tab's cached list without a request.
 */
package com.draratro.android.module.category;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.module.share.ShareInfoFactory;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.ShareInfo;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.TagDetail;
import com.draratro.android.utils.DisplayTextUtils;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag详情页VM
 */
public class TagDetailViewModel extends ArticleListViewModel {
  public static final String VM_EVENT_LOAD_TAG_FAILED = "vm_event_load_tag_failed";
  public static final String TAG_DETAIL = "detail";
  public static final String SWITCH_LOADING_STATE = "switchLoadingState";

  private TagDetailModel mTagDetailModel;
  private HotArticleModel mHotArticleModel;
  private NewArticleModel mNewArticleModel;
  private int mTagId;
  private TagDetail mTagDetail;
  /**
   * Decides which model model() returns and which cache receives loaded pages; starts on hot.
   */
  private boolean mSelectHot = true;

  /**
   * One reusable list that formatTagListOf assigns to items; its contents are replaced on each
   * call that finds the tag.
   */
  private final List<HashTagInfo> mTempTagList = new ArrayList<>();
  /**
   * Per-tab copies of everything loaded, so a tab switch can show that tab's items at once.
   */
  private final List<ContentItem> mHotArticleList;
  private final List<ContentItem> mNewArticleList;

  public TagDetailViewModel(Application application) {
    super(application);
    mHotArticleList = new ArrayList<>();
    mNewArticleList = new ArrayList<>();

    setBindingValue(SWITCH_LOADING_STATE, ListPageViewModel.State.STATE_SUCCESS);
  }

  /**
   * 设置tag id
   */
  public void setTagId(int tagId) {
    mTagId = tagId;
    if (mTagDetailModel == null) {
      mTagDetailModel = new TagDetailModel(tagId);
    } else {
      mTagDetailModel.setTagId(tagId);
    }

    if (mHotArticleModel == null) {
      mHotArticleModel = new HotArticleModel(tagId);
    } else {
      mHotArticleModel.setTagId(tagId);
    }
    if (mNewArticleModel == null) {
      mNewArticleModel = new NewArticleModel(tagId);
    } else {
      mNewArticleModel.setTagId(tagId);
    }
    // Dropping the old detail lets the next refresh fetch the new tag's detail.
    mTagDetail = null;
  }

  @Override
  protected ListPageModel<ContentItem> model() {
    return mSelectHot ? mHotArticleModel : mNewArticleModel;
  }

  public boolean currentSelectHot() {
    return mSelectHot;
  }

  @Override
  protected void onRefreshList(List<ContentItem> list) {
    setActivityHotCommentIfNecessary(list);
    super.onRefreshList(list);
    // A refresh replaces the selected tab's cache with the first page, while load-more below
    // appends to it.
    List<ContentItem> cache = mSelectHot ? mHotArticleList : mNewArticleList;
    cache.clear();
    cache.addAll(list);
  }

  @Override
  protected void onLoadMoreList(List<ContentItem> list) {
    setActivityHotCommentIfNecessary(list);
    super.onLoadMoreList(list);
    List<ContentItem> cache = mSelectHot ? mHotArticleList : mNewArticleList;
    cache.addAll(list);
  }

  public boolean setSelectHot(boolean selectHot) {
    if (mSelectHot != selectHot) {
      mSelectHot = selectHot;
      List<ContentItem> cache = mSelectHot ? mHotArticleList : mNewArticleList;
      // Publishes a copy, so later changes to the cache do not alter the list already bound.
      setValue("dataList", new ArrayList<>(cache));
      return true;
    }
    return false;
  }

  @Override
  protected void setLoadingState(ListPageViewModel.State loadingState) {
    super.setLoadingState(loadingState);
    // Every loading state is also mirrored under its own binding key.
    setBindingValue(SWITCH_LOADING_STATE, loadingState);
  }

  @Override
  public void refresh() {
    // Skipped when a detail is already held or a request is running, so repeated refreshes do not
    // stack detail requests; the list refresh below runs either way.
    if (mTagDetail == null && !mTagDetailModel.isLoading()) {
      mTagDetailModel.loadTagDetail().subscribe((Consumer<TagDetail>) mTagDetail -> {
        // The lambda parameter shadows the field, so this.mTagDetail stores the loaded value
        // before it is bound under TAG_DETAIL.
        setBindingValue(TAG_DETAIL, this.mTagDetail = mTagDetail);
      }, e -> {
        AppLogger.d(Log.getStackTraceString(e));
        fireEvent(VM_EVENT_LOAD_TAG_FAILED);
      });
    }
    super.refresh();
  }

  @Override
  public ContentItem formatTagListOf(ContentItem contentItem) {
    if (contentItem == null || CollectionUtil.isEmpty(contentItem.tagList)) {
      return contentItem;
    }
    // Looks for the tag whose id equals this page's tag id; when found, the item's tag list is
    // replaced by one holding only that tag, otherwise the item is returned unchanged.
    HashTagInfo tag = CollectionUtil.find((List<HashTagInfo>) contentItem.tagList, tagInfo ->
        mTagId == tagInfo.id);
    if (tag != null) {
      mTempTagList.clear();
      mTempTagList.add(tag);
      contentItem.tagList = mTempTagList;
    }
    return contentItem;
  }

  public TagDetail getTagDetail() {
    return mTagDetail;
  }

  /**
   * 获取分享数据
   */
  public ShareInfo getShareInfo() {
    // No share info without a detail or when its share url is empty.
    if (mTagDetail == null || TextUtils.isEmpty(mTagDetail.shareUrl)) {
      return null;
    }
    return ShareInfoFactory.fromTag(mTagDetail);
  }

  private void setActivityHotCommentIfNecessary(List<ContentItem> articleList) {
    TagDetail.ExtConfig config = mTagDetail == null ? null : mTagDetail.getExtConfig();
    // Only acts when the detail is loaded and showRhinoUncleHotComment equals 1; a page that
    // arrives before the detail is left unchanged.
    if (config == null || config.showRhinoUncleHotComment != 1) {
      return;
    }
    for (ContentItem item : articleList) {
      if (item instanceof ArticleContentItem) {
        ArticleContentItem.HotComment hotComment = ((ArticleContentItem) item)
            .getData().hotComment;
        // Only article items whose hot comment author id equals DisplayTextUtils.VARIANT_ID_B get
        // type 2.
        if (hotComment != null && hotComment.userInfo != null
            && hotComment.userInfo.userId == DisplayTextUtils.VARIANT_ID_B) {
          hotComment.type = 2;
        }
      }
    }
  }

  @Override public String pageName() {
    return "category_detail";
  }
}
