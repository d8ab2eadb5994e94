/*
 * Shows one emotion category as a five-column grid, loading more items as the user nears the end.
 * The category is given through newInstance and passed to EmotionListViewModel only after the view
 * model's "dataList" has been bound to the grid, so data that arrives fills the RecyclerView.
 * Pull-to-refresh is disabled, and the SmartRefreshLayout only reflects the view model's loading
 * state. A tap on an item is forwarded to the OnEmotionClickListener, if one was set.
 */
package com.draratro.android.article.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.R;
import com.draratro.android.article.pojo.EmotionCategoryInfo;
import com.draratro.android.article.pojo.EmotionInfo;
import com.draratro.android.article.viewmodel.EmotionListViewModel;
import com.draratro.android.base.WeltezoBaseFragment;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import java.util.Collections;

public class EmotionListFragment extends WeltezoBaseFragment<EmotionListViewModel> {

    /**
     * How near to the end of the list scrolling must come before more items are requested; it also
     * acts as a minimum position.
     */
    public static final int LAST_COUNT_TO_LOAD_MORE = 5;
    private static final int ITEM_COUNT_PER_LINE = 5;

    protected SmartRefreshLayout mSmartRefreshLayout;
    private RecyclerView mRecyclerView;
    private EmotionCategoryInfo mEmotionCategoryInfo;
    private OnEmotionClickListener mEmotionClickListener;

    public static EmotionListFragment newInstance(EmotionCategoryInfo emotionCategoryInfo) {
        EmotionListFragment fragment = new EmotionListFragment();
        // The category is kept in a plain field and is handed to the view model in onViewCreated.
        fragment.mEmotionCategoryInfo = emotionCategoryInfo;
        return fragment;
    }

    public void setOnEmotionClickListener(OnEmotionClickListener onEmotionClickListener) {
        mEmotionClickListener = onEmotionClickListener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getViewDelegate().showContent();

        mSmartRefreshLayout = view.findViewById(R.id.refresh_layout);
        mSmartRefreshLayout.setEnableRefresh(false);
        new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm()).observeLoadingState();
        mSmartRefreshLayout.setReboundInterpolator((value) -> EaseInterpolators.EaseInterpolator.getInterpolation(value));
        mRecyclerView = view.findViewById(R.id.emotion_list);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(ContextCompat.getColor(getContext(), android.R.color.transparent), 8,
                (position, count, parent) -> ScreenUtils.dpToPx(4.0F));
        spaceItemDecoration.decorateLastOne(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                final int totalItemCount = vm().getCount();
                // Loads when the last visible position is past 5 and within 5 of the end. With 40
                // items, position 35 triggers (35 ≥ 35) but 34 does not. With 6 items, position 5
                // does not trigger, because 5 > 5 is false.
                if (lastVisibleItemPosition > LAST_COUNT_TO_LOAD_MORE && lastVisibleItemPosition >= totalItemCount - LAST_COUNT_TO_LOAD_MORE) {
                    vm().loadMore();
                }
            }
        });
        RecyclerViewBinding recyclerBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setLayoutManager(new GridLayoutManager(getContext(), ITEM_COUNT_PER_LINE))
                .setItemDecoration(spaceItemDecoration)
                .setOnItemClickListener("", (ListItemViewEventHandler<EmotionInfo>) (eventName, position, data, type, extra) -> {
                    // The listener may be unset, in which case taps do nothing.
                    if (mEmotionClickListener != null) {
                        mEmotionClickListener.onClick(data);
                    }
                })
                .addItemBinder(new EmotionListItemBinding(vm()))
                .build();
        // Binds before the category is set below, so results from the view model have a place to
        // go.
        vm().bind("dataList", Collections.emptyList(), recyclerBinding);

        vm().setEmotionCategoryInfo(mEmotionCategoryInfo);
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_emotion_list;
    }
}
