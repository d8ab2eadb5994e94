/*
 * Shows a user's profile page. The user id comes from a parcelled User, a raw id argument, or,
 * when both give 0, the launching deep link's query. The view model is then bound to view
 * callbacks so that loaded user info, follow status and counts reach the views. A pager holds an
 * article list and, only for the host user, a history list. initView, run from onViewCreated, must
 * fill the view fields before onActivityCreated uses them. An app bar offset listener fades the
 * toolbar and switches between the expanded info block and a compact header in the toolbar.
 */
package com.weltezo.android.module.user.view;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.module.user.viewmodel.UserViewModel;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.ColorUtils;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.SpannableBuilder;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;
import com.draratro.android.module.home.view.HomePageAdapter;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.module.base.ArticleListFragment;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.module.user.view.UserArticleListFragment;
import com.draratro.android.module.user.view.UserHistoryListFragment;
import com.draratro.android.stat.Stat;
import com.draratro.android.update.UpdateManager;
import com.draratro.android.widget.FollowButton;
import com.draratro.android.widget.NicknameGenderView;
import com.melbelio.easylib.base.vm.StateObserver;

import java.util.ArrayList;
import java.util.List;

public class UserFragment extends WeltezoBaseFragment<UserViewModel> implements MainTabClickListener {
    /**
     * Set by newMineFragmentBundle; when true the page shows edit and settings controls, hides
     * follow, and hides the back icon while expanded.
     */
    public static final String KEY_IS_MINE_FRAGMENT = "key_is_mine_fragment";
    /**
     * Deep link query names: id carries the user id, and doFollow equal to 1 asks for an automatic
     * follow.
     */
    private static final String URI_PARAM_DO_FOLLOW = "doFollow";
    private static final String URI_PARAM_USER_ID = "id";

    //header
    private ViewPager mViewPager;
    /**
     * Toolbar views form the compact header that appears only after the app bar collapses past its
     * threshold.
     */
    private Toolbar mToolbar;
    private ImageView mIvHeaderBack;
    private IdentityImageView mIvHeaderAvatar;
    private NicknameGenderView mTvHeaderNickname;
    private FollowButton mTvHeaderFollowBtn;

    //top bg
    private ImageView mIvTopBg;
    private View mLayoutUserInfo;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;

    //user info
    private NicknameGenderView mNicknameGenderView;
    private TextView mTvDesc;
    private IdentityImageView mIvAvatar;
    private TextView mTvEditProfile;
    private TextView mTvChat;
    private ImageView mIvSetting;
    private FollowButton mTvFollow;
    private TextView mTvFollowerCount;
    private TextView mTvFansCount;

    //custom pager tab
    private View mCustomTabLayout;
    private TextView mTvTabFootprint;
    private TextView mTvTabDynamic;

    private AppBarLayout mAppBarLayout;

    /**
     * Set by showUIByUser to 246dp on the user's own page and 276dp otherwise.
     */
    private int mTopBgHeight;
    /**
     * Pager pages; list index equals pager position, which the top bar tap and onTabClick rely on
     * to reach the current page.
     */
    private List<WeltezoBaseFragment> mFragments = new ArrayList<>(2);
    /**
     * Read from the arguments in onActivityCreated, so it is false while initView runs.
     */
    private boolean isMineFragment;
    /**
     * Stat page name, computed once by getPageName and cached here.
     */
    private String mPageName;

    /**
     * Expected argument keys are "key_user" (a User), "key_user_id" (a long) and
     * KEY_IS_MINE_FRAGMENT.
     */
    public static UserFragment newInstance(Bundle args) {
        UserFragment userFragment = new UserFragment();
        userFragment.setArguments(args);
        return userFragment;
    }

    /**
     * Puts no raw id, so the id comes from user.userId; a null user would leave the id at 0 and
     * fall through to deep link parsing.
     */
    public static Bundle newMineFragmentBundle(User user) {
        Bundle args = new Bundle();
        args.putParcelable("key_user", user);
        args.putBoolean(KEY_IS_MINE_FRAGMENT, true);
        return args;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_user;
    }

    /**
     * Yields "personal_space" when the id belongs to the current user, otherwise "user_page".
     */
    @Override
    protected String customPageName() {
        return getPageName();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A parcelled user wins; otherwise the long argument is used, which is 0 when absent.
        User user = getArgumentsSafe().getParcelable("key_user");
        long userId = user != null? user.userId : getArgumentsSafe().getLong("key_user_id");

        // An id of 0 means none was given, so the activity's intent data is tried. Example:
        // ?id=42&doFollow=1 gives 42 and an automatic follow. If doFollow is missing, parseInt
        // throws after userId is already 42, so the id stands but no auto-follow is set; if id is
        // missing, the parse throws first and userId stays 0.
        if (userId == 0) {
            try {
                //尝试从deeplink中解析用户id
                Uri u = getActivity().getIntent().getData();
                if (u != null) {
                    userId = Long.parseLong(u.getQueryParameter(URI_PARAM_USER_ID));
                    boolean doFollow = Integer.parseInt(u.getQueryParameter(URI_PARAM_DO_FOLLOW)) == 1;
                    vm().setDoFollowAutomatically(doFollow);
                }
            } catch (Exception e) {
            }
        }
        // The resolved id is bound first, ahead of the user binding and loadUserInfo below.
        vm().bind("key_user_id", userId);
        //自己的界面没有关注操作
        if (userId != UserManager.getInstance().getUserId()) {
            mTvFollow.setEnabled(true);
            mTvFollow.setVisibility(View.VISIBLE);
            // The follow action is not run directly: it goes through LoginGuard.withLoginCheck and
            // is handed to setDelayAction.
            mTvFollow.setFollowContext(runnable -> {
                setDelayAction(LoginGuard.withLoginCheck(getContext(), success -> runnable.run()));
            }, userId);
            // The unfollow runnable runs only from the dialog's positive button; the negative
            // button just dismisses.
            mTvFollow.setUnFollowPrompt((runnable) -> new AlertDialog.Builder(getContext())
                    .setTitle("取消关注")
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton("确定", (dialog, which) -> {
                        runnable.run();
                    })
                    .setNegativeButton("取消", null)
                    .setMessage("确定不再关注此人吗？").show());
        } else {
            mTvFollow.setVisibility(View.GONE);
        }

        if (user != null) {
            vm().bind("key_user", user);
        }

        // Read after the follow block, so showUIByUser below hides follow again on the own page.
        isMineFragment = getArgumentsSafe().getBoolean(KEY_IS_MINE_FRAGMENT);
        doBindings(user, userId);
        // Seeds the button from the parcelled user on others' pages until key_follow_status
        // delivers a value.
        if (!isMineFragment && user != null) {
            mTvFollow.setStatus(user.followStatus);
        }

        // Called after doBindings so the observers are already registered when results arrive.
        vm().loadUserInfo(true);

        // Cleared so a second onActivityCreated does not add the pages twice.
        mFragments.clear();
        mFragments.add(UserArticleListFragment.newInstance(userId, getPageName()));
        // The history page exists only for the host user, so the list holds one or two pages.
        if (vm().isHostUser()) {
            mFragments.add(UserHistoryListFragment.newInstance(userId));
        }
        // The limit equals the page count, so every page stays alive off screen.
        mViewPager.setOffscreenPageLimit(mFragments.size());
        HomePageAdapter adapter = newFragmentPagerAdapter(HomePageAdapter.class);
        adapter.setFragments(mFragments);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Runs after isMineFragment and the id are set, since both drive the visibility choices.
        showUIByUser();
        mNicknameGenderView.setNicknameAndGender(user);
    }

    private void initView(View view) {
        mToolbar = view.findViewById(R.id.toolbar);
        // Scoped to mToolbar so these ids resolve to the toolbar's header copies, iv_avatar also
        // being used by the main avatar below.
        mIvHeaderBack = mToolbar.findViewById(R.id.iv_back);
        mIvHeaderAvatar = mToolbar.findViewById(R.id.iv_avatar);
        mTvHeaderNickname = mToolbar.findViewById(R.id.tv_nickname);

        mIvTopBg = view.findViewById(R.id.iv_top_bg);
        mLayoutUserInfo = view.findViewById(R.id.layout_user_info);
        mNicknameGenderView = view.findViewById(R.id.nickname_gender);
        mTvDesc = view.findViewById(R.id.tv_desc);
        mIvAvatar = view.findViewById(R.id.iv_avatar);
        mIvSetting = view.findViewById(R.id.tv_setting);
        mTvChat = view.findViewById(R.id.tv_chat);
        mTvEditProfile = view.findViewById(R.id.tv_edit_profile);
        mTvFollow = view.findViewById(R.id.tv_follow);
        mTvHeaderFollowBtn = view.findViewById(R.id.tv_follow_top);
        mTvFollow.cascade(mTvHeaderFollowBtn);
        mTvFollowerCount = view.findViewById(R.id.tv_follower_count);
        mTvFansCount = view.findViewById(R.id.tv_fans_count);

        mViewPager = view.findViewById(R.id.view_pager);

        mCustomTabLayout = view.findViewById(R.id.custom_tab_layout);
        mTvTabDynamic = view.findViewById(R.id.tab_dynamic);
        mTvTabFootprint = view.findViewById(R.id.tab_footprint);

        // Position 0 is the article list and 1 the history list; the tab strip is shown only when
        // the second page exists.
        mTvTabDynamic.setOnClickListener(clickView -> {
            if (mViewPager != null) {
                mViewPager.setCurrentItem(0);
            }
        });

        mTvTabFootprint.setOnClickListener(clickView -> {
            if (mPageName != null) {
                mViewPager.setCurrentItem(1);
            }
        });

        mAppBarLayout = view.findViewById(R.id.app_bar);
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Collapse threshold: 137dp of app bar scroll before the header starts changing.
            int edgeOffset = ScreenUtils.dpToPx(137.0f);

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int totalScrollRange = appBarLayout.getTotalScrollRange();
                // Past the threshold, alpha grows from 0 to 1 over the rest of the range. Example:
                // range 600px, edge 411px, offset -500 gives realScroll 89 and alpha 89/189 ≈
                // 0.47; at -600 alpha is 1. Before the threshold the toolbar stays fully opaque.
                if (Math.abs(verticalOffset) >= edgeOffset) {
                    //计算滑动百分比
                    int realScroll = Math.max(0, Math.abs(verticalOffset) - edgeOffset);
                    float alpha = realScroll * 1.0f / (totalScrollRange - edgeOffset);
                    mToolbar.setAlpha(alpha);
                } else {
                    mToolbar.setAlpha(1.0f);
                }
                // Strictly past the threshold the compact header shows; at exactly -edgeOffset it
                // stays hidden.
                if (verticalOffset < -edgeOffset) {
                    showHeaderUI();
                } else {
                    hideHeaderUI();
                }

                // Moves the top background with the bar's offset.
                mIvTopBg.setTranslationY(verticalOffset);
            }
        });

        // Disables the action bar title and up arrow, since back is handled by mIvHeaderBack.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity app = (AppCompatActivity) getActivity();
            app.setSupportActionBar(mToolbar);
            app.getSupportActionBar().setDisplayShowTitleEnabled(false);
            app.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        ViewUtils.setDebouncedClickListener(mIvSetting, v -> openSettingPage());
        // Opens a type-1 chat session with the viewed user; does nothing until the view model
        // holds a user.
        ViewUtils.setDebouncedClickListener(mTvChat, v -> {
            User user = vm().getUser();
            if (user != null) {
                Stat.controlHit("user_page", "chat_click").put("qe_others_id", user.userId).send2();
                ChatSession chatSession = new ChatSession(1, user.userId, user.nickName);
                chatSession.icon = user.avatarUrl;
                Navigator.openChat(getContext(), chatSession);
            }
        });
        ViewUtils.setDebouncedClickListener(mTvEditProfile, v -> openEditProfilePage());
        ViewUtils.setDebouncedClickListener(mIvHeaderBack, v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        // Opens the avatar preview with a scene transition, only once a user is loaded.
        ViewUtils.setDebouncedClickListener(mIvAvatar, v -> {
            if (vm().getUser() != null) {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
                Navigator.openPreview(getContext(), vm().getUser().avatarUrl, options);
            }
        });
        ViewUtils.setDebouncedClickListener(mTvFollowerCount, v -> Navigator.openUserFollowing(getContext(), (int)vm().getUserId() ));
        ViewUtils.setDebouncedClickListener(mTvFansCount, v -> Navigator.openUserFollowers(getContext(), (int)vm().getUserId()));

        mCollapsingToolbarLayout = view.findViewById(R.id.layout_collapsing_toolbar);
        // Sets the initial tab colors for position 0 before any pager adapter exists.
        updateTabState(0);

        // Scrolls the current page to top if it is an ArticleListFragment; the catch covers a tap
        // before onActivityCreated fills mFragments, when get(0) throws IndexOutOfBoundsException.
        ViewUtils.setThrottledClickListener(view.findViewById(R.id.header_user_top_bar), v -> {
            try {
                int index = mViewPager.getCurrentItem();
                WeltezoBaseFragment fragment = mFragments.get(index);
                if (fragment instanceof ArticleListFragment) {
                    ((ArticleListFragment) fragment).scrollToTop();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });

        View settingRedDotView = view.findViewById(R.id.v_setting_reddot);
        // Red dot on settings only when an update is available and the view model reports the host
        // user.
        if (settingRedDotView != null && UpdateManager.getInstance().getAvailableUpdate() != null && vm().isHostUser()) {
            settingRedDotView.setVisibility(View.VISIBLE);
        }
    }

    private void doBindings(User user, long userId) {
        // With a parcelled user each key is bound together with its known value; without one, only
        // the view callbacks are registered.
        if (user != null) {
            vm().bind("key_user", user, createNickNameBinding());
            vm().bind("key_desc", user.getDesc(), ViewBindings.bindView(mTvDesc));
            vm().bind("key_avatar", user, createAvatarViewBinding());
        } else {
            vm().bind("key_user", createNickNameBinding());
            vm().bind("key_desc", ViewBindings.bindView(mTvDesc));
            vm().bind("key_avatar", createAvatarViewBinding());
        }

        vm().bind("key_follow_status", new StateObserver<Integer>() {
            @Override
            protected void onChanged(Integer status) {
                mTvFollow.setStatus(status);
            }
        });

        vm().bind("key_follower_count", new StateObserver<Integer>() {
            @Override
            protected void onChanged(Integer value) {
                // Example: 12 gives text built from "12 " with textColorPrimaryDark applied via
                // the builder, followed by the segment "关注".
                mTvFollowerCount.setText(SpannableBuilder.create(value + " ")
                        .color(getResources().getColor(R.color.textColorPrimaryDark))
                        .appendSegment("关注").build());
            }
        });

        vm().bind("key_fans_count", new StateObserver<Integer>() {
            @Override
            protected void onChanged(Integer value) {
                mTvFansCount.setText(SpannableBuilder.create(value + " ")
                        .color(getResources().getColor(R.color.textColorPrimaryDark))
                        .appendSegment("粉丝").build());
            }
        });
    }


    private void showUIByUser() {
        // Own page: edit and settings shown, follow hidden, 246dp background. Others' page: edit
        // and settings hidden, follow shown unless the id is the logged-in user's, 276dp
        // background.
        if (isMineFragment) {
            mTvEditProfile.setVisibility(View.VISIBLE);
            mIvSetting.setVisibility(View.VISIBLE);
            mTopBgHeight = ScreenUtils.dpToPx(246.0f);
            mTvFollow.setVisibility(View.GONE);
        } else {
            mTvEditProfile.setVisibility(View.GONE);
            mIvSetting.setVisibility(View.GONE);

            //自己在别人界面会有关注按钮
            if (vm().getUserId() != UserManager.getInstance().getUserId()) {
                mTvFollow.setVisibility(View.VISIBLE);
            }
            mTopBgHeight = ScreenUtils.dpToPx(276.0f);
        }
        // Chat shows only when the viewed id is MessageConstant.CHAT_WORKGROUP_ID and the viewer
        // is not the host user.
        if (vm().getUserId() == MessageConstant.CHAT_WORKGROUP_ID && !vm().isHostUser()) {
            mTvChat.setVisibility(View.VISIBLE);
        } else {
            mTvChat.setVisibility(View.GONE);
        }
        if (vm().isHostUser()) {
            mCustomTabLayout.setVisibility(View.VISIBLE);
        } else {
            mCustomTabLayout.setVisibility(View.GONE);
        }
        // The page starts expanded, so the compact header begins hidden.
        hideHeaderUI();
    }

    /**
     * Expanded state: toolbar header views hidden; on others' pages the back icon stays visible,
     * tinted white.
     */
    private void hideHeaderUI() {
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        mIvHeaderAvatar.setVisibility(View.GONE);
        mTvHeaderNickname.setVisibility(View.GONE);
        mTvHeaderFollowBtn.setVisibility(View.GONE);
        if (isMineFragment) {
            mIvHeaderBack.setVisibility(View.GONE);
        } else {
            mIvHeaderBack.setVisibility(View.VISIBLE);
            mIvHeaderBack.setColorFilter(Color.WHITE);
        }
    }

    /**
     * Collapsed state: shows avatar and nickname; on others' pages the back tint switches to
     * default_text2 and the header follow button appears unless the viewed id is the logged-in
     * user's.
     */
    private void showHeaderUI() {
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        mIvHeaderAvatar.setVisibility(View.VISIBLE);
        mTvHeaderNickname.setVisibility(View.VISIBLE);
        if (!isMineFragment) {
            if (vm().getUserId() != UserManager.getInstance().getUserId()) {
                mTvHeaderFollowBtn.setVisibility(View.VISIBLE);
            }
            mIvHeaderBack.setColorFilter(ColorUtils.getColor(R.color.default_text2));
        }
    }

    private void updateTabState(int index) {
        // Index 0 highlights the article tab; any other index highlights the history tab.
        if (index == 0) {
            updateTabTextColor(mTvTabDynamic, true);
            updateTabTextColor(mTvTabFootprint, false);
        } else {
            updateTabTextColor(mTvTabDynamic, false);
            updateTabTextColor(mTvTabFootprint, true);
        }
    }

    private void updateTabTextColor(TextView textView, boolean selected) {
        if (selected) {
            textView.setTextColor(ColorUtils.getColor(R.color.default_text1));
        } else {
            textView.setTextColor(ColorUtils.getColor(R.color.default_text3));
        }
    }

    private void openSettingPage() {
        Navigator.openSettings(getContext());
    }

    private void openEditProfilePage() {
        // The stat hit is sent before navigating.
        Stat.controlHit("personal_space", "info_edit").send2();
        Navigator.openEditUserInfo(getContext());
    }

    private ValueBinding<View, User> createAvatarViewBinding() {
        // The view argument is not used; each value loads into both the large avatar and the
        // toolbar avatar.
        return new ValueBinding<>(null, (view, u) -> {
            AvatarLoader.loadAvatar(mIvAvatar, u);
            AvatarLoader.loadAvatar(mIvHeaderAvatar, u);
        });
    }

    private ValueBinding<View, User> createNickNameBinding() {
        // Updates both the main nickname view and the toolbar one, looked up again on each call.
        return new ValueBinding<>(null, (view, u) -> {
            mNicknameGenderView.setNicknameAndGender(u);
            NicknameGenderView tvNickname = mToolbar.findViewById(R.id.tv_nickname);
            tvNickname.setNicknameAndGender(u);
        });
    }

    private String getPageName() {
        // Computed on the first call and reused; uses the same argument-based id resolution as
        // onActivityCreated, without the deep link fallback.
        if (TextUtils.isEmpty(mPageName)) {
            User user = getArgumentsSafe().getParcelable("key_user");
            long userId = user != null? user.userId : getArgumentsSafe().getLong("key_user_id");
            mPageName = UserManager.getInstance().isUserIdCurrent(userId) ? "personal_space" : "user_page";
        }
        return mPageName;
    }

    @Override
    public void onTabClick() {
        try {
            int index = mViewPager.getCurrentItem();
            WeltezoBaseFragment fragment = mFragments.get(index);
            if (fragment instanceof MainTabClickListener) {
                ((MainTabClickListener) fragment).onTabClick();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
