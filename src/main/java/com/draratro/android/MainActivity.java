/*
 * Hosts the bottom-tab screen. A FragmentController swaps fragments in one container keyed by tab
 * tag, builds them on demand from mFragmentInfoMap, and reports show and hide. The show callback
 * keeps the radio buttons' selection, the edit-entry dialog's page name and the fragments' switch
 * listeners in step. Tabs change from button taps, from a target tab extra in a new intent, and
 * from the tag saved across recreation. EventBus handlers clear the unread badge on logout and
 * trigger newbie guides. Back presses go first to the open dialog, then to the current fragment,
 * and otherwise need two presses within 300 ms to leave.
 */
package com.draratro.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.weltezo.android.component.EventBusComponent;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.manager.event.LogoutEvent;
import com.weltezo.android.module.user.view.UserFragment;
import com.weltezo.android.notification.NotificationAuthUtil;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.lottie.LottieCompositionCache;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.base.WeltezoBaseFragmentBackHandler;
import com.draratro.android.event.AdVisibilityEvent;
import com.draratro.android.event.RecyclerViewSwipeEvent;
import com.draratro.android.guide.GuideViewHolder;
import com.draratro.android.guide.NewbieGuideManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.home.listener.MainFragmentSwitchListener;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.module.home.view.EditEntryDialogFragment;
import com.draratro.android.module.home.view.HomeFragment;
import com.draratro.android.module.home.view.ScrollPositionEvent;
import com.draratro.android.module.vote.view.VoteListFragment;
import com.draratro.android.notification.UnreadNotificationManager;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.qa.QAListFragment;
import com.draratro.android.stat.utextend.ExposureTracker;
import com.draratro.android.update.UpdateManager;
import com.melbelio.easylib.base.view.FragmentController;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends WeltezoBaseActivity {
    /**
     * Window in milliseconds for the second back press that exits. The same value delays the
     * "press again" toast, so a quick second press cancels the toast before it appears.
     */
    private static final long MIN_BACK_PRESS_INTERVAL = 300;

    /**
     * These tags are at once the FragmentController tags, the keys of mFragmentInfoMap and the
     * cases onFragmentShow switches on to select a radio button.
     */
    public static final String FRAGMENT_TAB_HOME = "tab_home";
    public static final String FRAGMENT_TAB_QA = "tab_qa";
    public static final String FRAGMENT_TAB_MINE = "tab_mine";
    public static final String FRAGMENT_TAB_VOTE = "tab_vote";
    /**
     * Not a fragment tab: onNewIntent matches it case-insensitively and opens the notification
     * list instead of switching tabs.
     */
    @Deprecated
    public static final String FRAGMENT_TAB_NOTIFICATION = "tab_notification";

    /**
     * Read only in onNewIntent; an empty value leaves the current tab as it is.
     */
    public static final String EXTRA_TARGET_TAB = "target_tab";
    // 是否退出登录触发
    public static final String EXTRA_FOR_LOGGING_OUT = "extra_for_logging_out";
    /**
     * Holds the current tab tag across recreation; onCreate restores that tab and falls back to
     * home when the value is empty.
     */
    private static final String SAVE_STATE_KEY_CURRENT_TAG = "save_state_key_current_tag";

    /**
     * Source-only marker for parameters that take a FRAGMENT_TAB_* tag; it lists no allowed
     * values, so it documents the parameter rather than restricting it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TAB {

    }

    private RadioButton mRbHome;
    private RadioButton mRbQA;
    // 对应「我的」tab
    private RadioButton mRbProfile;
    /**
     * Shows the unread count over the notification entry and is hidden for zero or less.
     */
    private TextView mTvNotificationBadge;

    private RadioButton mRbVote;

    private ImageButton mBtnAdd;

    /**
     * Time from System.currentTimeMillis of the last back press that did not exit; the next press
     * is measured against it.
     */
    private long mLastPressBackTs;

    /**
     * Created on the first tap of the add button and reused after that; each tab show updates its
     * page name.
     */
    private EditEntryDialogFragment mEditEntryDialogFragment;
    /**
     * Tag to fragment class and arguments, read by the controller's factory. The "mine" entry is
     * added only after a login-checked tap on the profile tab, so until then the factory returns
     * null for that tag.
     */
    private Map<String, FragmentInfo> mFragmentInfoMap = new HashMap<>();

    private FragmentController mFragmentController;

    /**
     * Posted with a delay by a back press and removed by the next one, so the toast appears only
     * when no second press follows within the interval.
     */
    private Runnable mBackPressToastRunnable = new Runnable() {
        @Override
        public void run() {
            ToastUtil.showShortText("双击返回键退出");
        }
    };
    private boolean isQAAdShowing;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExposureTracker.getInstance().attach(this);
        // 预加载
        LottieCompositionCache.getInstance().preload(this, "play_anim.json");
        // initView must run before the controller switches tabs, because the controller's show
        // callback selects the radio buttons that initView looks up.
        initView();
        initFragmentController();
        boolean initViewByTag = false;
        // On recreation the saved tag is restored; a missing or empty tag falls through to the
        // home tab below.
        if (savedInstanceState != null) {
            String lastTag = savedInstanceState.getString(SAVE_STATE_KEY_CURRENT_TAG, "");
            if (!TextUtils.isEmpty(lastTag)) {
                mFragmentController.switchToTag(lastTag);
                initViewByTag = true;
            }
        }
        if (!initViewByTag) {
            // 默认选中第一个 Tab。
            mFragmentController.switchToTag(FRAGMENT_TAB_HOME);
        }
        getLifecycle().addObserver(new EventBusComponent());

        // The listener feeds the badge; refreshUnreadCount then asks for a current count.
        UnreadNotificationManager.getInstance().setUnreadCountListener(this::setUnreadNotificationCount);
        UnreadNotificationManager.getInstance().refreshUnreadCount();
        UpdateManager.getInstance().checkUpdateDelayed(this, 0L);

        // The notification permission prompt is skipped when this start came from logging out.
        if (!getIntent().getBooleanExtra(EXTRA_FOR_LOGGING_OUT, false)) {
            if (NotificationAuthUtil.shouldShowAuthDialog()) {
                Navigator.openNotificationAuth(this, "home_list");
            }
        }
        ArticleWebViewManager.getInstance().attachWebViews(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_STATE_KEY_CURRENT_TAG, mFragmentController.getCurrentTag());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent or an empty target tab leaves the screen unchanged.
        if (intent == null) {
            return;
        }
        String targetTabName = intent.getStringExtra(EXTRA_TARGET_TAB);
        if (TextUtils.isEmpty(targetTabName)) {
            return;
        }

        if (FRAGMENT_TAB_NOTIFICATION.equalsIgnoreCase(targetTabName)) {
            Navigator.openNotifications(this);
            return;
        }
        switchTab(targetTabName);
    }

    /**
     * For example, a count of 3 shows the badge reading "3", while 0 hides it.
     */
    private void setUnreadNotificationCount(int unreadCount) {
        if (unreadCount > 0) {
            mTvNotificationBadge.setVisibility(View.VISIBLE);
            mTvNotificationBadge.setText(String.valueOf(unreadCount));
        } else {
            mTvNotificationBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the page name handed to the edit-entry dialog. A null tag, or any tag outside the four
     * tabs (including the notification tag), yields "".
     */
    private String fragmentTagToPageName(String fragmentTag) {
        if (fragmentTag != null) {
            switch (fragmentTag) {
                case FRAGMENT_TAB_HOME:
                    return "home_list";
                case FRAGMENT_TAB_QA:
                    return "qa_list";

                case FRAGMENT_TAB_VOTE:
                    return "vote_list";
                case FRAGMENT_TAB_MINE:
                    return "personal_space";
                default:
                    break;
            }

        }
        return "";
    }

    private void initView() {
        mTvNotificationBadge = findViewById(R.id.tv_notification_badge);
        // The notification entry opens the notification list only through the LoginGuard check.
        ViewUtils.setDebouncedClickListener(findViewById(R.id.fl_main_notification_entry), v -> {
            setDelayAction(LoginGuard.withLoginCheck(this, isLogin -> Navigator.openNotifications(MainActivity.this)));
        });
        mRbHome = findViewById(R.id.rb_home);
        ViewUtils.setDebouncedClickListener(mRbHome, v -> onTabClick(FRAGMENT_TAB_HOME));
        mRbQA = findViewById(R.id.rb_qa);
        ViewUtils.setDebouncedClickListener(mRbQA, v -> {
            onTabClick(FRAGMENT_TAB_QA);
            NewbieGuideManager.getInstance().dismissQaTabGuide();
        });
        mRbVote = findViewById(R.id.rb_vote);
        ViewUtils.setDebouncedClickListener(mRbVote, v -> {
            onTabClick(FRAGMENT_TAB_VOTE);
        });
        mRbProfile = findViewById(R.id.rb_profile);
        // The profile tab also needs a login. Its FragmentInfo is built once, with the current
        // user's bundle, before onTabClick so that the factory can create the fragment for this
        // tag.
        ViewUtils.setDebouncedClickListener(mRbProfile, v -> setDelayAction(LoginGuard.withLoginCheck(this, isLogin -> {
            if (mFragmentInfoMap.get(FRAGMENT_TAB_MINE) == null) {
                FragmentInfo fragmentInfo = new FragmentInfo(UserFragment.class, UserFragment.newMineFragmentBundle(UserManager.getInstance().getUser()));
                mFragmentInfoMap.put(FRAGMENT_TAB_MINE, fragmentInfo);
            }

            onTabClick(FRAGMENT_TAB_MINE);
        })));
        mBtnAdd = findViewById(R.id.btn_add);
        ViewUtils.setDebouncedClickListener(mBtnAdd, v -> {
            // The page name is set here only on creation; after that, onFragmentShow keeps it
            // current.
            if (mEditEntryDialogFragment == null) {
                mEditEntryDialogFragment = EditEntryDialogFragment.newInstance();
                mEditEntryDialogFragment.setCurrentPageName(fragmentTagToPageName(mFragmentController.getCurrentTag()));
            }
            mEditEntryDialogFragment.show(getSupportFragmentManager(), "EditEntryDialog");
        });
    }

    /**
     * When switchToTag returns false, the fragment for the tag is found or created, and it
     * receives onTabClick if it implements MainTabClickListener.
     */
    private void onTabClick(@TAB String tabName) {
        if (!mFragmentController.switchToTag(tabName)) {
            Fragment fragment = mFragmentController.findOrCreateFragment(tabName);
            if (fragment instanceof MainTabClickListener) {
                ((MainTabClickListener) fragment).onTabClick();
            }
        }
    }

    private void initFragmentController() {
        // Registers the three tabs that need no login; the "mine" tab is added later by the
        // profile click.
        mFragmentInfoMap.clear();
        mFragmentInfoMap.put(FRAGMENT_TAB_HOME, new FragmentInfo(HomeFragment.class));
        mFragmentInfoMap.put(FRAGMENT_TAB_QA, new FragmentInfo(QAListFragment.class));
        mFragmentInfoMap.put(FRAGMENT_TAB_VOTE, new FragmentInfo(VoteListFragment.class));
        // Factory for a tag. It returns null for an unregistered tag and builds others by
        // reflection, which needs a public no-argument constructor. A construction failure is
        // printed and yields null. Arguments are null when FragmentInfo was made without them.
        mFragmentController = new FragmentController(R.id.fragment_container, getSupportFragmentManager(), tag -> {
            try {
                FragmentInfo fragmentInfo = mFragmentInfoMap.get(tag);
                if (fragmentInfo == null) {
                    return null;
                }
                Fragment fragment = fragmentInfo.fragmentClass.newInstance();
                fragment.setArguments(fragmentInfo.arguments);
                return fragment;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return null;
        });

        // On show, the four radio buttons are set so that just the one for the shown tag is
        // selected. The isSelected check skips the update when that button is already selected,
        // and an unknown tag changes no buttons.
        mFragmentController.setOnFragmentChangeListener(new FragmentController.OnFragmentChangeListener() {
            @Override
            public void onFragmentShow(Fragment fragment) {
                switch (fragment.getTag()) {
                    case FRAGMENT_TAB_HOME:
                        if (!mRbHome.isSelected()) {
                            mRbHome.setSelected(true);
                            mRbQA.setSelected(false);
                            mRbVote.setSelected(false);
                            mRbProfile.setSelected(false);
                        }
                        break;

                    case FRAGMENT_TAB_QA:
                        if (!mRbQA.isSelected()) {
                            mRbHome.setSelected(false);
                            mRbQA.setSelected(true);
                            mRbVote.setSelected(false);
                            mRbProfile.setSelected(false);
                        }
                        break;
                    case FRAGMENT_TAB_VOTE:
                        if (!mRbVote.isSelected()) {
                            mRbHome.setSelected(false);
                            mRbQA.setSelected(false);
                            mRbVote.setSelected(true);
                            mRbProfile.setSelected(false);

                        }
                        break;

                    case FRAGMENT_TAB_MINE:
                        if (!mRbProfile.isSelected()) {
                            mRbHome.setSelected(false);
                            mRbQA.setSelected(false);
                            mRbVote.setSelected(false);
                            mRbProfile.setSelected(true);
                        }
                        break;
                    default:
                        break;
                }
                // Switching tabs closes an open edit dialog and retargets its page name to the new
                // tab.
                dismissEditEntryDialog();
                onFragmentSwitchShow(fragment);
                if (mEditEntryDialogFragment != null) {
                    mEditEntryDialogFragment.setCurrentPageName(fragmentTagToPageName(fragment.getTag()));
                }
            }

            @Override
            public void onFragmentHide(Fragment fragment) {
                onFragmentSwitchHide(fragment);
            }
        });
    }

    /**
     * Does nothing if the dialog was never created or is not showing.
     */
    private void dismissEditEntryDialog() {
        if (mEditEntryDialogFragment == null) {
            return;
        }
        if (mEditEntryDialogFragment.isShowing()) {
            mEditEntryDialogFragment.dismiss();
        }
    }

    private void onFragmentSwitchShow(Fragment fragment) {
        if (fragment instanceof MainFragmentSwitchListener) {
            ((MainFragmentSwitchListener) fragment).onSwitchShow();
        }
    }

    private void onFragmentSwitchHide(Fragment fragment) {
        if (fragment instanceof MainFragmentSwitchListener) {
            ((MainFragmentSwitchListener) fragment).onSwitchHide();
        }
    }

    /**
     * 切换到目标 tab
     */
    private void switchTab(String tabName) {
        // An empty name is ignored, so only a real tag reaches the controller.
        if (TextUtils.isEmpty(tabName)) {
            return;
        }
        mFragmentController.switchToTag(tabName);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes the QA tab guide so it does not outlive this window.
        NewbieGuideManager.getInstance().dismissQaTabGuide();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogout(LogoutEvent event) {
        AppLogger.info("onUserLogout");
        // Clears the stored count as well as hiding the badge, so a later refresh does not bring
        // back the old count.
        UnreadNotificationManager.getInstance().clearUnreadCount();
        setUnreadNotificationCount(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecommendFirstArticleBinding(GuideViewHolder holder) {
        // The recommended-article guide is shown only while the home tab is current and the holder
        // carries a view to anchor to.
        if (holder != null && holder.view != null && FRAGMENT_TAB_HOME.equalsIgnoreCase(mFragmentController.getCurrentTag())) {
            NewbieGuideManager.getInstance().showRecommendArticleGuide(findViewById(R.id.vs_main_newbie_guide), holder.view);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecommendScrollEvent(ScrollPositionEvent event) {
        // From position 5 onward, for example 5 but not 4, the QA tab guide is shown anchored to
        // the QA radio button.
        if (event != null && event.position > 4) {
            NewbieGuideManager.getInstance().showQaTabGuide(mRbQA);
        }
    }

    @Override
    public void onBackPressed() {
        // 首先判断是否需要关闭 dialog
        if (mEditEntryDialogFragment != null && mEditEntryDialogFragment.isShowing()) {
            mEditEntryDialogFragment.dismiss();
            return;
        }

        Fragment fragment = mFragmentController.getCurrentFragment();
        // The current fragment can consume the press by returning true from its own onBackPressed.
        if (fragment instanceof WeltezoBaseFragmentBackHandler) {
            if (((WeltezoBaseFragmentBackHandler) fragment).onBackPressed()) {
                return;
            }
        }
        if (mBackPressToastRunnable != null) {
            // Removing the pending toast first means a second press inside the window exits
            // without the toast.
            AppGlobals.removeMainCallbacks(mBackPressToastRunnable);
        }
        long now = System.currentTimeMillis();
        // Example: a press at 1000 ms records 1000 and schedules the toast for 1300. A press at
        // 1200 is 200 < 300, so it exits and releases global playback. A press at 1400 instead
        // starts a new window.
        if (now - mLastPressBackTs < MIN_BACK_PRESS_INTERVAL) {
            super.onBackPressed();
            // 停止全局播放
            GlobalPlayController.getInstance().release();
        } else {
            mLastPressBackTs = now;
            AppGlobals.runOnMainThreadDelayed(mBackPressToastRunnable, MIN_BACK_PRESS_INTERVAL);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.qx_activity_main;
    }

    /**
     * Arguments stay null when the one-argument constructor is used and are passed to setArguments
     * unchanged.
     */
    private static class FragmentInfo {
        Class<? extends WeltezoBaseFragment> fragmentClass;
        Bundle arguments;

        public FragmentInfo(Class<? extends WeltezoBaseFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        public FragmentInfo(Class<? extends WeltezoBaseFragment> fragmentClass, Bundle arguments) {
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onADVisibilityEvent(AdVisibilityEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecyclerViewSwipeEvent(RecyclerViewSwipeEvent event) {
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }
}
