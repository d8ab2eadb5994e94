/*
 * Shows one user's content feed. newInstance packs the user id and page name into arguments,
 * onViewCreated hands them to UserArticleListViewModel, and doRecyclerViewBinding registers one
 * item binder per card kind so that articles, questions, answers, votes and audio can share one
 * list. Whether the viewed user is the host user decides the empty layout, the styling of the
 * empty view and whether long-press deletion is offered. Long presses come back through
 * onListItemViewEvent, which opens a delete popup and, after a confirmation dialog, asks the view
 * model to delete the item.
 */
package com.draratro.android.module.user.view;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.edit.MainEditEntryUtil;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.base.ArticleListFragment;
import com.draratro.android.module.home.binding.NormalAudioCard;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.module.user.item.AnswerItemAdapter;
import com.draratro.android.module.user.item.ArticleItemBinder;
import com.draratro.android.module.user.item.AudioArticleItemAdapter;
import com.draratro.android.module.user.item.OneCoverArticleItemAdapter;
import com.draratro.android.module.user.item.QuestionItemBinder;
import com.draratro.android.module.user.item.ThreeCoverArticleItemAdapter;
import com.draratro.android.module.user.item.VoteItemAdapter;
import com.draratro.android.module.user.item.VoteItemBinder;
import com.draratro.android.module.user.viewmodel.UserArticleListViewModel;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.popup.PopupItem;
import com.draratro.android.popup.SimplePopupWindow;
import com.melbelio.easylib.widget.SpaceItemDecoration;

/**
 * 用户动态列表
 */
public class UserArticleListFragment extends ArticleListFragment<UserArticleListViewModel>
        implements ListItemViewEventHandler<ContentItem>, MainTabClickListener {

    public static UserArticleListFragment newInstance(long userId, String pageName) {
        UserArticleListFragment fragment = new UserArticleListFragment();
        Bundle argument = new Bundle();
        argument.putLong("key_user_id", userId);
        argument.putString("key_page_name", pageName);
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // Reads the same keys that newInstance wrote.
        long userId = getArgumentsSafe().getLong("key_user_id");
        vm().setUserId(userId);
        vm().setPageName(getArgumentsSafe().getString("key_page_name"));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // isHostUser is checked here, after onViewCreated has already given the view model the
        // user id.
        if (vm().isHostUser()) {
            // 自己的主页使用单独的空布局
            getViewDelegate().registerStateView(R.layout.layout_user_article_list_empty, 2);
            MainEditEntryUtil.addSwipeListener(mRecyclerView);
        }
        // The error layout is registered for every user under state key 1, while the host-only
        // empty layout above uses key 2.
        getViewDelegate().registerStateView(R.layout.layout_user_article_list_error, 1);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // Pull-to-refresh is turned off, and SmartRefreshComponent then observes the view model's
        // loading state for the refresh layout.
        mSmartRefreshLayout.setEnableRefresh(false);
        new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm())
                .observeLoadingState();
    }

    @Override
    protected void doBinding() {
        super.doBinding();

        // Toast events from the view model carry a String that is shown as a short toast.
        vm().bindVmEventHandler("vm_event_toast", (VmEventHandler<String>) ToastUtil::showShortText);
        // After a newly published item is inserted, the content state replaces any empty or error
        // view and the list jumps to its first position.
        vm().bindVmEventHandler("vm_event_insert_publish_item", v -> {
            getViewDelegate().showContent();
            mRecyclerView.scrollToPosition(0);
        });
    }

    @Override
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        super.doRecyclerViewBinding(builder);

        // The size callback ignores position and item count, so every gap is 8 dp, converted to
        // pixels once here. decorateLastOne also adds spacing after the last item.
        int space8 = ScreenUtils.dpToPx(8.0F);
        SpaceItemDecoration decoration = new SpaceItemDecoration(ContextCompat.getColor(getContext(), R.color.default_background1),
                8, (position, parent, itemCount) -> {
            return space8;
        });
        decoration.decorateLastOne(true);

        // Each binder's type teller decides which items it renders. VoteItemBinder is created with
        // allowDelete set to true, and long-press events tagged view_event_long_click_item are
        // delivered to this fragment.
        builder.setItemDecoration(decoration)
                .addItemBinder(new OneCoverArticleItemAdapter(vm(), cardType()))
                .addItemBinder(new ThreeCoverArticleItemAdapter(vm(), cardType()))
                .addItemBinder(new ArticleItemBinder(vm()))
                .addItemBinder(new QuestionItemBinder(vm()))
                .addItemBinder(new AnswerItemAdapter(vm(), cardType()))
                .addItemBinder(new VoteItemBinder(vm(), cardType(), true))
                .addItemBinder(new VoteItemAdapter(vm(), cardType()))
                .addItemBinder(new NormalAudioCard(vm(), cardType()))
                .addItemBinder(new AudioArticleItemAdapter(vm()))
                .setOnItemLongClickListener("view_event_long_click_item", this);
    }

    @Override
    protected int cardType() {
        return 2;
    }

    @Override
    protected void onEmptyViewShown(View errorView) {
        super.onEmptyViewShown(errorView);
        // For the host user, the empty view gets rounded corners, and tapping its empty layout
        // records an edit statistic and then opens the article editor.
        if (vm().isHostUser()) {
            DrawableUtils.applyCornerRadius(errorView, ScreenUtils.dpToPx(12.0F));
            DrawableUtils.applyCornerRadius(errorView, ScreenUtils.dpToPx(12.0F));

            DrawableUtils.applyDefaultCornerRadius(errorView.findViewById(R.id.iv_empty));

            ViewUtils.setDebouncedClickListener(errorView.findViewById(R.id.layout_empty_article_list), view -> {
                vm().clickEditStat();
                Navigator.openArticleEditor(getContext());
            });
            DrawableUtils.applyCornerRadius(errorView, ScreenUtils.dpToPx(12.0F));
        } else {
            // For other users, the icon and message are lifted by 140 dp (a negative translation
            // in pixels) and given this page's own image and text.
            int errorViewOffset = -ScreenUtils.dpToPx(140.0F);
            EmptyErrorViews.getEmptyIconView(errorView).setTranslationY(errorViewOffset);
            EmptyErrorViews.getEmptyInfoView(errorView).setTranslationY(errorViewOffset);
            EmptyErrorViews.getEmptyIconView(errorView).setImageResource(R.drawable.user_article_list_empty);
            EmptyErrorViews.getEmptyInfoView(errorView).setText("TA还没发表过动态");
            EmptyErrorViews.getEmptyView(errorView).setVisibility(View.GONE);
        }
    }


    @Override
    public void onErrorClick(View v) {
        super.onErrorClick(v);
        // Retries by asking the view model to reload after the base error handling has run.
        vm().refresh();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }

    @Override
    public void onListItemViewEvent(String event, int itemPosition, ContentItem data, Object view, Object extra) {
        AppLogger.log("onListItemViewEvent event = %s,itemPosition = %d,UserShuoshuoInfo = %s,extra = %s", event, itemPosition, data, extra);
        // Only long presses on the host user's own page, on items the view model reports as
        // deletable, open the popup; every other event is only logged.
        if ("view_event_long_click_item".equals(event) && vm().isHostUser() && vm().canDelete(data)) {
            showDeletePopupWindow(data, extra);
        }
    }

    private void showDeletePopupWindow(ContentItem contentItem, Object view) {

        // The popup has a single delete entry, so position 0 is the only index that leads to
        // deletion.
        PopupItem[] customActions = new PopupItem[]{new PopupItem<>(getString(R.string.delete), contentItem)};
        SimplePopupWindow popupWindow = new SimplePopupWindow(
                getActivity(),
                customActions
        );
        popupWindow.setItemClickListener((position, item) -> {
            if (position == 0) {
                // Deletion happens only when the dialog is confirmed. The message includes the
                // item's content type as reported by the view model.
                DialogUtils.createBuilder(getContext()).setMessage(
                        getString(R.string.user_delete_article_message, vm().getContentItemType(contentItem))
                ).setPositiveText(R.string.common_delete_en).setOnConfirmListener((dialog, which) -> {
                    vm().deleteItem(contentItem);
                }).create().show();
            }
        });
        // The event's extra object is used as the popup anchor and must be a View.
        popupWindow.showAt((View) view);
    }

    @Override
    protected void onLoadingViewShown(View errorView) {
        super.onLoadingViewShown(errorView);
        // Centers the progress bar horizontally. If its layout params are not
        // FrameLayout.LayoutParams, or the lookup throws, the exception is swallowed and the
        // default placement stays.
        try {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) EmptyErrorViews.getProgressBar(errorView).getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onTabClick() {
        // Called when the hosting tab is clicked again, and reuses the base
        // scroll-to-top-and-refresh behaviour.
        scrollToTopAndRefresh();
    }

}
