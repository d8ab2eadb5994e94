/*
 * Shows the recommended home tab as a pull-to-refresh article list with ad cards, big cover
 * articles and a horizontal tag strip as its header. Scrolling posts a ScrollPositionEvent on the
 * default EventBus whenever the last visible position changes, except while the view model reports
 * placeholder content. The view model's "VM_EVENT_SCROLL" event shows a toast with the number of
 * new items and jumps back to the top. The tag strip has its own binding under
 * "key_head_tag_list", and it picks one of two item layouts by tag id.
 */
package com.draratro.android.module.home.view;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.component.DefaultLoadingStateHandler;
import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.edit.MainEditEntryUtil;
import com.draratro.android.module.base.ArticleListFragment;
import com.draratro.android.module.home.binding.AdItemBinder;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.module.home.viewmodel.RecommendViewModel;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.Stat;
import com.draratro.android.utils.ImageLoader;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import org.greenrobot.eventbus.EventBus;

/**
 * 首页，推荐列表fragment
 */
@PageName("home_list")
public class RecommendFragment extends ArticleListFragment<RecommendViewModel> implements MainTabClickListener {

    public static RecommendFragment newInstance() {
        return new RecommendFragment();
    }

    /**
     * Clears the inherited mSubItemDetailSingleMode flag at construction, so it is already false
     * when the base class sets up its views.
     */
    public RecommendFragment() {
        mSubItemDetailSingleMode = false;
    }


    /**
     * Overrides the base without calling super, so initial loading is left entirely to the view
     * model's initPageData.
     */
    @Override
    protected void initPageData() {
        vm().initPageData();
    }

    @Override
    protected void initView(View contentView) {
        super.initView(contentView);
        MainEditEntryUtil.addSwipeListener(mRecyclerView);
        // The cast needs RecommendViewModel to be a ListPageViewModel, or it throws
        // ClassCastException.
        SmartRefreshComponent component = new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), (ListPageViewModel) vm());
        component.bindLoadingStateHandler(new DefaultLoadingStateHandler());
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Starts at -1, which no visible position matches, so the first scroll after creation
            // posts an event unless placeholder content is showing.
            private int mLastEndPosition = -1;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // 用最后的show位置判断
                int endPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // The layout manager must be a LinearLayoutManager for the cast above. While
                // placeholder content shows, mLastEndPosition is not updated. For example, if
                // position 5 is seen during the placeholder and again after real data loads, an
                // event is still posted for 5.
                if (mLastEndPosition != endPosition && !vm().isPlaceHolder()) {
                    mLastEndPosition = endPosition;
                    EventBus.getDefault().post(new ScrollPositionEvent(mLastEndPosition));
                }
            }
        });
    }

    @Override
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        super.doRecyclerViewBinding(builder);
        // Same spacing as the newest tab: position 0 gets no gap and every later position gets
        // 6dp.
        final int spaceSize = ScreenUtils.dpToPx(6);
        final int deepBg = ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_background1);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(deepBg,
                8, (viewType, position, totalCount) -> {
            if (position == 0) {
                return 0;
            }
            return spaceSize;
        });
        spaceItemDecoration.decorateLastOne(true);
        mRecyclerView.addItemDecoration(spaceItemDecoration);

        // The ad card binder gets the view model, and the tag strip header is added before
        // bindHomeRecyclerViewBinding registers the article binders.
        builder.addItemBinder(new AdItemBinder(vm()))
                .addHeaderView(createTagListHeaderView(mRecyclerView), true);
        bindHomeRecyclerViewBinding(builder);

    }

    private RecyclerView createTagListHeaderView(RecyclerView parent) {
        RecyclerView recyclerView = (RecyclerView) getLayoutInflater().
                inflate(R.layout.qx_layout_list, parent, false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the strip fills the width and wraps its
        // height.
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        final int topSpaceSize = ScreenUtils.dpToPx(18);
        final int bottomSpaceSize = ScreenUtils.dpToPx(8);
        // Rules are checked in order. View type 2 at position 0 gets 18dp. View type 4 at the end
        // position gets 18dp, and any other view type 4 gets 8dp. Everything else gets 0. For
        // example, a middle item of type 4 gets 8dp, while the last one gets 18dp because the end
        // check runs first.
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(Color.WHITE, 6, (viewType, position, totalCount) -> {
            if (position == 0 && 2 == viewType) {
                return topSpaceSize;
            }
            if (SpaceItemDecoration.isEndPos(viewType, position, totalCount)
                    && 4 == viewType) {
                return topSpaceSize;
            }
            if (4 == viewType) {
                return bottomSpaceSize;
            } else {
                return 0;
            }
        });

        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(recyclerView)
                .setItemDecoration(spaceItemDecoration)
                .setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false))
                .setOnItemClickListener(null,
                        (ListItemViewEventHandler<HashTagInfo>) (event, position, data, index, subIndex) -> {
                            // A positive id marks a real tag, which logs its name and id and opens
                            // its detail page. An id of 0 or less marks the "more" entry, which
                            // opens the full tag list.
                            if (data.id > 0) {
                                Stat.controlHit(pageName(), "category_click")
                                        .property("qe_tag", data.name).longProperty("qe_tag_id", data.id).send2();
                                Navigator.openTagDetail(getContext(), data);
                            } else {
                                Stat.controlHit(pageName(), "category_more").send2();
                                Navigator.openTagList(getContext());
                            }
                        })

                .addItemBinding(R.layout.qx_layout_tag_item, (itemView, dataBinding) -> {
                    // Wires the cover image loader once for each created item view; the URL itself
                    // is set per item below.
                    ImageView imageView = (ImageView) dataBinding.getView(R.id.iv_tag_cover);
                    dataBinding.bind(R.id.iv_tag_cover, ImageLoader.bindImage(imageView));
                }, (RecyclerView list, RecyclerViewBinding.ItemDataBinding dataBinding, HashTagInfo data, int position) -> {
                    // Only tags with a positive id reach this binder because of its predicate, and
                    // the "#" prefix follows the same id test.
                    dataBinding.setData(R.id.tv_tag_name, (data.id>0 ? "#" : "") + data.name);
                    dataBinding.setData(R.id.iv_tag_cover, data.coverUrl);
                }, data -> {
                    // This predicate and the one below split on the same id test, so every
                    // HashTagInfo matches exactly one layout, and other data types match neither.
                    return data instanceof HashTagInfo && ((HashTagInfo) data).id > 0;
                })
                .addItemBinding(R.layout.qx_layout_tag_item_more, null, (list, dataBinding, data, position) -> {
                }, data -> {
                    // The "more" layout binds no data.
                    return data instanceof HashTagInfo && ((HashTagInfo) data).id <= 0;
                })
                .build();
        // The strip's items arrive as the list that the view model publishes under
        // "key_head_tag_list".
        vm().bind("key_head_tag_list", binding);
        return recyclerView;
    }

    @Override
    protected void doBinding() {
        super.doBinding();
        // The event value is formatted with %d, so it must be an integer type, or String.format
        // throws. The toast reads "already updated %d items for you", and the scroll to position 0
        // is posted to the main thread.
        vm().bindVmEventHandler("VM_EVENT_SCROLL", countCard -> {
            ToastUtil.showShortText(String.format("已为您更新了%d条内容", countCard));
            AppGlobals.runOnMainThread(() -> mRecyclerView.scrollToPosition(0));
        });
    }

    @Override
    public void onTabClick() {
        // A repeat tap on the home tab scrolls the list to the top and starts a refresh.
        scrollToTopAndRefresh();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }

    @Override
    protected boolean showBigCoverArticle() {
        // Enables big cover article layouts in the inherited article list.
        return true;
    }
}
