/*
 * Shows the whole tag list on one screen, with pull-to-refresh and load-more both turned off.
 * onCreate shows the loading view, sets the header, and binds the RecyclerView to the view model's
 * dataList before calling refresh. The view model's loaded and failed events then switch the page
 * to the content or error view, and a click on the error view retries by refreshing again. Tapping
 * a tag records a click stat and opens that tag's detail page.
 */
package com.draratro.android.module.category;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.Navigator;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.Stat;
import com.draratro.android.utils.ImageLoader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.Collections;

/**
 * 话题列表Activity
 */
@PageName("category_list")
public class TagListActivity extends WeltezoBaseActivity<TagListViewModel> {
  private RecyclerView mRvList;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The loading view stays up until VME_TAG_LIST_LOADED or VME_FAILED_TO_LOAD_TAG_LIST arrives.
    getViewDelegate().showLoading();
    getHeaderView().setTitle("全部话题");
    getHeaderView().setBackClickListener(v -> finish());

    setupTagList();
    vm().refresh();
  }

  private void setupTagList() {
    mRvList = findViewById(R.id.rv_list);
    mRvList.setVisibility(View.VISIBLE);
    // With no item animator, rebinding the list does not animate items.
    mRvList.setItemAnimator(null);

    SmartRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
    refreshLayout.setEnableRefresh(false);
    refreshLayout.setEnableLoadMore(false);
    refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
    new SmartRefreshComponent(refreshLayout, getViewDelegate(), vm())
        .bindLoadingStateHandler((state, sr, viewDelegate) -> {
          switch (state) {
            // Once there is no more data, or none at all, load-more is kept disabled; other states
            // change nothing here.
            case STATE_NO_MORE_DATA:
            case STATE_NO_DATA:
              sr.setEnableLoadMore(false);
              break;
            default:
              break;
          }
          return false;
        });

    RecyclerViewBinding binding = new RecyclerViewBinding.Builder().setRecyclerView(mRvList)
        .setOnItemClickListener(null, (ListItemViewEventHandler<HashTagInfo>) (vmEvent, tip, tag, view, extra) -> {
          // The tag name and id are sent with the click before navigating.
          Stat.controlHit(pageName(), "category_click")
              .property("qe_tag", tag.name)
              .longProperty("qe_tag_id", tag.id)
              .send2();
          Navigator.openTagDetail(this, tag);
        })
        .addItemBinding(R.layout.qx_layout_tag_item_big, new RecyclerViewBinding.ItemViewBinder() {
          @Override
          public void onBindView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
            // Registers an image binder on the cover view; the data binder below feeds it the
            // tag's coverUrl.
            itemViewBinding.bind(R.id.iv_tag_cover,
                ImageLoader.bindImage((ImageView) itemViewBinding.getView(R.id.iv_tag_cover)));
          }
        }, (RecyclerView view, RecyclerViewBinding.ItemDataBinding itemDataBinding, HashTagInfo tag, int pos) -> {
          // Real tags (id above 0) get a '#' prefix, e.g. id 12 named "Food" shows "#Food";
          // placeholder items such as the id -1 "更多" entry show the bare name.
          itemDataBinding.setData(R.id.tv_tag_name, (tag.id > 0L ? "#" : "") + tag.name);
          itemDataBinding.setData(R.id.iv_tag_cover, tag.coverUrl);
        })
        .build();
    // The list starts empty until the view model publishes dataList.
    vm().bind("dataList", Collections.emptyList(), binding);
    vm().bindVmEventHandler(TagListViewModel.VME_TAG_LIST_LOADED, o ->
        getViewDelegate().showContent())
        .bindVmEventHandler(TagListViewModel.VME_FAILED_TO_LOAD_TAG_LIST, o -> getViewDelegate().showError());
  }

  @Override
  protected int getContentLayoutResId() {
    return R.layout.qx_layout_refresh_list;
  }

  @Override
  protected void onErrorViewShown(View errorView) {
    EmptyErrorViews.getErrorView(errorView).setText("加载失败");
    EmptyErrorViews.getErrorButton(errorView).setText("重试");
  }

  @Override
  public void onErrorClick(View v) {
    // Retry reloads the whole tag list.
    vm().refresh();
  }
}
