/*
 * Hosts two tabs, "response" and "discover", in one fragment container through a
 * FragmentController whose factory builds each fragment by reflection from the class and arguments
 * in mFragmentInfoMap. Tab switches arrive from debounced clicks, EventBus SwitchTabEvent posts, a
 * TARGET_TAG intent extra and the first path segment of a new intent's URI, and all of them end in
 * the controller. Its show callback then marks the selected tab and recolors the bar from the
 * fragment's MainColorTone annotation. onCreate must find the views before initFragmentController,
 * because TabInfo keeps those views, and the controller must exist before any switch. EventBus is
 * registered in onCreate and unregistered in onDestroy, and the message badge follows
 * ResponseTipManager's tip type.
 */
package com.weltezo.android;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.weltezo.android.response.ResponseFragment;
import com.weltezo.android.response.ResponseTipManager;
import com.weltezo.android.shuoshuo.ShuoshuoDetailListFragment;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.DrawableUtils;
import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.edit.view.AudioArticleActivity;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.util.ui.MainColorTone;
import com.weltezo.android.widget.lottie.LottieCompositionCache;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.log.AppLogger;
import com.draratro.android.update.UpdateManager;
import com.melbelio.easylib.base.view.FragmentController;
import com.melbelio.easylib.functions.DelayedAction;
import com.ui.statusbar.StatusBarUtils;
import com.ut.mini.UTAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class MainActivity extends WeltezoBaseActivity<MainViewModel> implements View.OnClickListener {

    /**
     * These tags are the keys of mFragmentInfoMap, the tags given to FragmentController and the
     * only TARGET_TAG values that onNewIntent acts on.
     */
    public static final String FRAGMENT_TAG_RESPONSE = "fragment_tag_response";
    public static final String FRAGMENT_TAG_DISCOVER = "fragment_tag_discover";

    /**
     * Holds the controller's current tag across recreation so that onCreate can reopen the same
     * tab.
     */
    private static final String SAVE_STATE_KEY_CURRENT_TAG = "save_state_key_current_tag";

    public static final String TARGET_TAG = "target_tag";

    // Extra: 来自聊天消息通知消息的id
    public static final String EXTRA_FROM_CHAT_NOTIFICATION_MSG_ID = "extra_from_chat_notif_msgid";

    /**
     * Links the editor launched by the add button to onActivityResult, where the discover list's
     * countdown is resumed after a cancel.
     */
    private static final int OPEN_SHUOSHUO_REQUEST_CODE = 1002;

    /**
     * Filled only by initFragmentController and read by the fragment factory and setCurrentSelect,
     * so a tab missing here cannot be created or highlighted.
     */
    private Map<String, TabInfo> mFragmentInfoMap = new HashMap<>();

    private TextView mMenuResponse;
    private View mResponseIndicator;

    private TextView mMenuDiscover;
    private View mDiscoverIndicator;

    private ImageButton mMenuAdd;

    private ImageView mIvMsgBadge;

    private FragmentController mFragmentController;

    /**
     * The fragment class is instantiated by reflection, so it needs a public no-argument
     * constructor; the tab and indicator views are toggled when that class is shown.
     */
    private static class TabInfo {

        Class<? extends WeltezoBaseFragment> fragmentClass;

        View tabView;

        View indicatorView;

        Bundle arguments;

        public TabInfo(Class<? extends WeltezoBaseFragment> fragmentClass, View tabView,
                       View indicatorView, Bundle arguments) {
            this.fragmentClass = fragmentClass;
            this.tabView = tabView;
            this.indicatorView = indicatorView;
            this.arguments = arguments;
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_main;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSwitchTab(SwitchTabEvent event) {
        if (event != null) {
            switchTab(event.tabTag);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mFragmentController is created in onCreate, so it is set by the time state is saved.
        outState.putString(SAVE_STATE_KEY_CURRENT_TAG, mFragmentController.getCurrentTag());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }

        String targetTag = intent.getStringExtra(TARGET_TAG);
        if (TextUtils.isEmpty(targetTag)) {
            return;
        }

        // Other values are dropped here, so only tags that have a map entry reach the fragment
        // factory.
        if (FRAGMENT_TAG_RESPONSE.equals(targetTag) || FRAGMENT_TAG_DISCOVER.equals(targetTag)) {
            switchTab(targetTag);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化Lottie动画
        LottieCompositionCache.getInstance().preload(this, "play_anim.json");

        // 注册eventbus
        EventBus.getDefault().register(this);

        UTAnalytics.getInstance().getDefaultTracker().skipPage(this);

        mMenuResponse = findViewById(R.id.btn_msg);
        mResponseIndicator = findViewById(R.id.v_msg_indicator);
        mMenuDiscover = findViewById(R.id.btn_world);
        mDiscoverIndicator = findViewById(R.id.v_world_indicator);
        mMenuAdd = findViewById(R.id.btn_add);
        mIvMsgBadge = findViewById(R.id.iv_msg_badge);

        // This sets only the starting badge; later changes come from
        // handleNewMessageOrNewResponseEvent.
        if (ResponseTipManager.getInstance().getTipType() != 0) {
            // 显示“新回应”红点提示
            mIvMsgBadge.setVisibility(View.VISIBLE);
        }

        // Must follow the findViewById calls, because each TabInfo keeps the tab and indicator
        // views found above.
        initFragmentController();

        // On recreation the saved tag is reopened, so a user on the response tab returns to it;
        // with no state or an empty saved tag, discover is shown.
        boolean hasSavedTargetTagInInstanceState = false;
        if (savedInstanceState != null) {
            // 从savedInstanceState获取标志位，用于回来指定的fragment tag
            String targetTag = savedInstanceState.getString(SAVE_STATE_KEY_CURRENT_TAG, "");
            if (!TextUtils.isEmpty(targetTag)) {
                mFragmentController.switchToTag(targetTag);
                hasSavedTargetTagInInstanceState = true;
            }
        }
        if (!hasSavedTargetTagInInstanceState) {
            mFragmentController.switchToTag(FRAGMENT_TAG_DISCOVER);
        }

        // The three buttons share onClick, which branches on the view id.
        ViewUtils.setDebouncedClickListener(mMenuResponse, this);
        ViewUtils.setDebouncedClickListener(mMenuDiscover, this);
        ViewUtils.setDebouncedClickListener(mMenuAdd, this);

        // 应用启动时，检查是否需要更新
        UpdateManager.getInstance().checkUpdateDelayed(this, 3000L);
    }

    private void initFragmentController() {
        // Clearing first keeps the map to exactly these two entries if this method is called
        // again.
        mFragmentInfoMap.clear();
        mFragmentInfoMap.put(FRAGMENT_TAG_RESPONSE, new TabInfo(ResponseFragment.class, mMenuResponse, mResponseIndicator, null));
        Bundle bundle = new Bundle();
        // Only the discover tab gets arguments, and its list fragment is given show_header set to
        // true.
        bundle.putBoolean("show_header", true);
        mFragmentInfoMap.put(FRAGMENT_TAG_DISCOVER, new TabInfo(ShuoshuoDetailListFragment.class, mMenuDiscover, mDiscoverIndicator, bundle));

        mFragmentController = new FragmentController(R.id.fragment_container, getSupportFragmentManager(),
                tag -> {
                    // The factory returns null when reflection throws InstantiationException or
                    // IllegalAccessException, so no fragment is built for that tag.
                    try {
                        TabInfo tabInfo = mFragmentInfoMap.get(tag);
                        Fragment fragment = tabInfo.fragmentClass.newInstance();
                        if (tabInfo.arguments != null) {
                            fragment.setArguments(tabInfo.arguments);
                        }
                        return fragment;
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    return null;
                });
        mFragmentController.setOnFragmentChangeListener(new FragmentController.OnFragmentChangeListener() {
            @Override
            public void onFragmentShow(Fragment fragment) {
                // Selection is updated before colors, and both run on every show, whichever path
                // caused the switch.
                setCurrentSelect(fragment);
                updateUIColor(fragment);
            }

            @Override
            public void onFragmentHide(Fragment hideFragment) {
            }
        });
    }

    /**
     * A fragment class without MainColorTone leaves the current colors unchanged. With value
     * Color.WHITE the buttons, add icon and indicators turn black and the status bar icons turn
     * dark; with any other value they turn white and the icons light.
     */
    private void updateUIColor(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        Class<?> fragmentClass = fragment.getClass();
        MainColorTone annotation = fragmentClass.getAnnotation(MainColorTone.class);
        if (annotation == null) {
            return;
        }

        int black = 0xFF000000;
        int white = 0xFFFFFFFF;
        int color = annotation.value() == Color.WHITE ? black : white;
        mMenuDiscover.setTextColor(color);
        mMenuResponse.setTextColor(color);
        mMenuAdd.setImageTintList(ColorStateList.valueOf(color));
        mResponseIndicator.setBackgroundColor(color);
        DrawableUtils.applyDefaultCornerRadius(mResponseIndicator);
        mDiscoverIndicator.setBackgroundColor(color);
        DrawableUtils.applyDefaultCornerRadius(mDiscoverIndicator);

        StatusBarUtils.setDarkIcons(this, annotation.value() == Color.WHITE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pairs with the add button, which paused the countdown; it resumes only when the editor
        // returns RESULT_CANCELED.
        if (requestCode == OPEN_SHUOSHUO_REQUEST_CODE && resultCode == RESULT_CANCELED) {
            ShuoshuoDetailListFragment listFragment =
                    (ShuoshuoDetailListFragment) mFragmentController.findOrCreateFragment(FRAGMENT_TAG_DISCOVER);
            listFragment.resumePlayingCountDown();
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for the add button and unknown ids, so the switchTab call at the end does
        // nothing for them.
        String targetTag = null;
        switch (v.getId()) {
            case R.id.btn_world:
                targetTag = FRAGMENT_TAG_DISCOVER;
                break;
            case R.id.btn_msg:
                targetTag = null;
                // The response tab is opened through LoginGuard instead of at once. targetTag
                // stays null, so the switchTab call after the switch does nothing for this button.
                setDelayAction(LoginGuard.withLoginCheck(this, new DelayedAction() {
                    @Override
                    public void run(boolean delayed) {
                        switchTab(FRAGMENT_TAG_RESPONSE);
                    }
                }));
                break;
            case R.id.btn_add:
                // findOrCreateFragment returns the discover list even if that tab has not been
                // shown yet, so the pause and the later resume act on the same instance.
                ShuoshuoDetailListFragment listFragment =
                        (ShuoshuoDetailListFragment) mFragmentController.findOrCreateFragment(FRAGMENT_TAG_DISCOVER);
                listFragment.pausePlayingCountDown();
                startActivityForResult(new Intent(this, AudioArticleActivity.class), OPEN_SHUOSHUO_REQUEST_CODE);
                break;
            default:
                break;
        }
        switchTab(targetTag);
    }

    /**
     * 切换tab
     *
     * @param targetTag 指定Fragment的Tag
     */
    private void switchTab(String targetTag) {
        // Null or empty tags are dropped so that callers can pass a tag without checking it.
        if (TextUtils.isEmpty(targetTag)) {
            return;
        }
        mFragmentController.switchToTag(targetTag);
    }

    private void setCurrentSelect(Fragment fragment) {
        // Matching is by exact class, so a fragment whose class is a subclass of a tab's class
        // would leave every tab unselected and every indicator hidden.
        for (String key : mFragmentInfoMap.keySet()) {
            TabInfo tabInfo = mFragmentInfoMap.get(key);
            if (fragment.getClass() == tabInfo.fragmentClass) {
                tabInfo.tabView.setSelected(true);
                tabInfo.indicatorView.setVisibility(View.VISIBLE);
            } else {
                tabInfo.tabView.setSelected(false);
                tabInfo.indicatorView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The shown fragment may consume back first; otherwise the task moves to the background
        // instead of the activity finishing.
        Fragment fragment = mFragmentController.getCurrentFragment();
        if (fragment instanceof WeltezoBaseFragment) {
            WeltezoBaseFragment baseFragment = (WeltezoBaseFragment) fragment;
            boolean handled = baseFragment.onBackPressed();
            if (handled) {
                return;
            }
        }
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 反注册eventBus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onHandleNewIntent(Intent newIntent) {
        super.onHandleNewIntent(newIntent);

        if (newIntent == null || newIntent.getData() == null) {
            return;
        }

        // Only the first segment picks the tab: a URI path of /chat/42 gives segments chat and 42,
        // and chat maps to the response tab.
        List<String> pathList = newIntent.getData().getPathSegments();
        if (CollectionUtil.isEmpty(pathList)) {
            return;
        }

        AppLogger.log("pathList = %s", pathList);

        String path = pathList.get(0);
        String tag = getFragmentTagByPathSegment(path);
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        /**
         * 切换Fragment显示
         */
        Fragment fragment = mFragmentController.findOrCreateFragment(tag);
        mFragmentController.switchTo(fragment, tag);
        AppLogger.log("fragment = %s", fragment);

        /**
         * 执行QianerBaseFragment.onHandleNewIntent，用于处理新的Intent
         */
        if (fragment != null && fragment instanceof WeltezoBaseFragment) {
            ((WeltezoBaseFragment)fragment).onHandleNewIntent(newIntent);
        }
    }

    /**
     * Both response and chat map to the response tab; any other segment, and a null one, gives
     * null, and the intent is then ignored.
     */
    private String getFragmentTagByPathSegment(String path) {
        if ("discover".equals(path)) {
            return FRAGMENT_TAG_DISCOVER;
        } else if ("response".equals(path) || "chat".equals(path)) {
            return FRAGMENT_TAG_RESPONSE;
        }
        return null;
    }

    /**
     * 接收到“收到消息/回应”的提示的处理函数
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleNewMessageOrNewResponseEvent(ResponseTipManager.TipEvent event) {
        // EventBus is registered in onCreate before the views and the controller are set, so both
        // are checked.
        if (mFragmentController == null || mIvMsgBadge == null) {
            return;
        }

        String currentFragmentTag = mFragmentController.getCurrentTag();

        // 只在非“回应”页面时显示，也就是展示在“世界”页面上
        boolean showTip = (event.tipType != 0 && !FRAGMENT_TAG_RESPONSE.equals(currentFragmentTag));
        mIvMsgBadge.setVisibility(showTip ? View.VISIBLE : View.GONE);
    }
}
