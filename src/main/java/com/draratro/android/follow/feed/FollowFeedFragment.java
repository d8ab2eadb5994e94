/*
 * Home tab listing content from followed users, built on ArticleListFragment with
 * FollowFeedViewModel. It adds pull-to-refresh, item spacing, and binders for placeholder and
 * network-error cards. The empty view's text and button depend on login state: a logged-in user
 * can refresh, anyone else is sent to login. The fragment listens on EventBus from onCreate to
 * onDestroy. Any login event reloads the feed; a follow change reloads it only while the list is
 * empty and idle.
 */
package com.draratro.android.follow.feed;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.component.DefaultLoadingStateHandler;
import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.manager.event.LoginEvent;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.edit.MainEditEntryUtil;
import com.draratro.android.follow.FollowEvent;
import com.draratro.android.module.base.ArticleListFragment;
import com.draratro.android.module.home.binding.ContentPlaceholderCard;
import com.draratro.android.module.home.binding.NetworkErrorCard;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.stat.PageName;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@PageName("home_follow")
public class FollowFeedFragment extends ArticleListFragment<FollowFeedViewModel> implements MainTabClickListener {

    private final static String TEXT_FOLLOW_GUIDE = "关注人的动态会出现在这里哦\n快去关注你喜欢的TA吧";//关注页空页面提示语

    public static FollowFeedFragment newInstance() {
        return new FollowFeedFragment();
    }

    public FollowFeedFragment() {
    }

    /**
     * Registered here, not at construction, so an instance that never joins a screen is never
     * registered; unregistered in onDestroy.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }


    @Override
    protected void initView(View v) {
        super.initView(v);
        MainEditEntryUtil.addSwipeListener(mRecyclerView);
        // Connects the refresh layout to the view model, with the default handler showing the
        // loading states.
        new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), (ListPageViewModel) vm())
                .bindLoadingStateHandler(new DefaultLoadingStateHandler());

    }

    @Override
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        super.doRecyclerViewBinding(builder);
        // 6 dp gaps between items in the default background colour. decorateLastOne also adds the
        // gap after the final item.
        int space = ScreenUtils.dpToPx(6.0F);
        //添加item间分割
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(ContextCompat.getColor(AppGlobals
                .getAppContext(), R.color.default_background1), 8, (direction, position, spanIndex) -> space);
        spaceItemDecoration.decorateLastOne(true);
        mRecyclerView.addItemDecoration(spaceItemDecoration);
        // These card binders are added before the base bindings from
        // bindNormalRecyclerViewBinding.
        builder
                .addItemBinder(new ContentPlaceholderCard())
                .addItemBinder(new NetworkErrorCard());

        bindNormalRecyclerViewBinding(builder);
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        // Runs each time the empty view appears, so the text follows the login state at that
        // moment.
        EmptyErrorViews.getEmptyIconView(emptyView).setImageResource(R.drawable.ic_follow_empty);

        TextView emptyInfoView = EmptyErrorViews.getEmptyInfoView(emptyView);
        emptyInfoView.setGravity(Gravity.CENTER);
        emptyInfoView.setPadding(emptyInfoView.getPaddingStart(), ScreenUtils.dpToPx(24.0F), emptyInfoView
                .getPaddingEnd(), emptyInfoView.getPaddingBottom());

        if (UserManager.getInstance().isLoggedIn()) {
            emptyInfoView.setText(TEXT_FOLLOW_GUIDE);
            EmptyErrorViews.getEmptyView(emptyView).setText("点击刷新");
        } else {
            emptyInfoView.setText("登录后关注人的动态会出现在这里哦");
            EmptyErrorViews.getEmptyView(emptyView).setText("去登录");
        }
    }

    @Override
    public void onEmptyClick(View view) {
        super.onEmptyClick(view);
        // The same empty-view button either refreshes or starts login, matching the label set in
        // onEmptyViewShown.
        if (UserManager.getInstance().isLoggedIn()) {
            vm().refresh();
        } else {
            Navigator.startLoginFlow(getContext());
        }
    }


    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowStatusUpdate(FollowEvent event) {
        // Only an empty feed with no request pending reloads. A filled feed is left as it is, and
        // a load already running is not started twice.
        if (event != null && vm().getCount() == 0 && !vm().model().hasPendingRequest()) {
            getViewDelegate().showLoading();
            vm().refresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogin(LoginEvent event) {
        // Always shows the loading state and reloads, even if the feed already has items.
        getViewDelegate().showLoading();
        vm().refresh();
    }

    @Override
    public void onTabClick() {
        scrollToTopAndRefresh();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so a destroyed fragment receives no more
        // events.
        EventBus.getDefault().unregister(this);
    }
}
