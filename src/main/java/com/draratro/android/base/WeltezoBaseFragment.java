/*
 * Base fragment for the app's screens that ties view state, page statistics and exposure tracking
 * to the fragment lifecycle. onCreate builds a PageTracker from customPageName. onViewCreated
 * registers the error and empty layouts with the view delegate and routes every state-view change
 * to overridable hooks. onPageShow and onPageHide pass visibility on to each exposure container
 * accepted by addExposureViewContainer, and onPageShow also reports a page switch with
 * statPageShowPublicParams. A single pending action set through setDelayAction runs on the next
 * onResume and is then dropped.
 */
package com.draratro.android.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.weltezo.android.util.EmptyErrorViews;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageTracker;
import com.draratro.android.stat.utextend.ExposureStat;
import com.draratro.android.stat.utextend.ExposureTracker;
import com.melbelio.easylib.base.view.BaseFragment;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.functions.Action;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WeltezoBaseFragment<T extends BaseViewModel> extends BaseFragment<T> implements WeltezoBaseFragmentBackHandler {
    /**
     * Created in onCreate and null before then, so pageName, onPageShow and updatePageProperties
     * all check it first.
     */
    private PageTracker mPageShowStatHandler;
    private Action mDelayAction;
    /**
     * Holds only the containers that ExposureTracker accepted. It is emptied in onDestroyView, so
     * later show or hide events no longer reach containers of a destroyed view.
     */
    private Set<ViewGroup> mExposureViewContainer = new HashSet<>();

    /**
     * Returns the tracker's page name, or an empty string when called before onCreate.
     */
    public String pageName() {
        if (null != mPageShowStatHandler) {
            return mPageShowStatHandler.getPageName();
        }
        return "";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mPageShowStatHandler = new PageTracker(this, this.customPageName());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initCommonStateView();
    }

    @Override
    public void onDestroyView() {
        // The set is cleared before the superclass tears the view down.
        mExposureViewContainer.clear();
        super.onDestroyView();
    }

    /**
     * Registers the error layout as type 1 and the empty layout as type 2, then installs one
     * listener that sends each shown state to its hook. If the fragment has no view delegate, none
     * of the state hooks are ever called.
     */
    private void initCommonStateView() {
        if (getViewDelegate() == null) {
            return;
        }
        getViewDelegate().registerStateView(R.layout.layout_common_error, 1);
        getViewDelegate().registerStateView(R.layout.layout_common_empty, 2);
        // 0: 内容, 1: 错误, 2: 空, 3: 加载中
        getViewDelegate().setOnStateViewShownListener((view, viewType) -> {
            switch (viewType) {
                case 0:
                    onContentViewShown(view);
                    break;
                case 3:
                    onLoadingViewShown(view);
                    break;
                case 1:
                    onErrorViewShown(view);
                    // The error button and the error icon both lead to onErrorClick. The click
                    // listeners are set again each time the error view is shown, and each new
                    // listener replaces the old one.
                    EmptyErrorViews.getErrorButton(view).setOnClickListener(v -> onErrorClick(v));
                    EmptyErrorViews.getErrorIconView(view).setOnClickListener(v -> onErrorClick(v));
                    break;
                case 2:
                    onEmptyViewShown(view);
                    TextView emptyTextView = EmptyErrorViews.getEmptyView(view);
                    // The empty text view may not exist in the layout, so its click is wired only
                    // when it is found.
                    if (emptyTextView != null) {
                        emptyTextView.setOnClickListener(v -> onEmptyClick(v));
                    }
                    break;
                // Any other view type is ignored.
                default:
            }
        });
    }

    /**
     * All of the state hooks are empty by default, so subclasses override only the ones they need.
     */
    protected void onContentViewShown(View contentView) {
    }

    protected void onErrorViewShown(View errorView) {
    }

    public void onHandleNewIntent(Intent newIntent) {
    }

    protected void onEmptyViewShown(View emptyView) {
    }

    protected void onLoadingViewShown(View loadingView) {
    }

    @Override
    public boolean onBackPressed() {
        // By default the fragment does not consume the back press.
        return false;
    }

    /**
     * Returns the parent only when it is also a WeltezoBaseFragment. It returns null for a
     * top-level fragment or for a parent of another type.
     */
    public WeltezoBaseFragment getWeltezoParentFragment() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof WeltezoBaseFragment) {
            return (WeltezoBaseFragment) fragment;
        }
        return null;
    }

    public void onErrorClick(View view) {
    }

    public void onEmptyClick(View view) {
    }

    /**
     * Returns null while the fragment is not attached to an activity.
     */
    public WeltezoBaseActivity getParentActivity() {
        if (getActivity() != null) {
            // Throws ClassCastException if the host activity is not a WeltezoBaseActivity.
            return (WeltezoBaseActivity) getActivity();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action runs once and is then cleared, so it fires only on the first resume after
        // setDelayAction.
        if (mDelayAction != null) {
            mDelayAction.run();
            mDelayAction = null;
        }
    }

    /**
     * 检查并添加到曝光监控列表中
     *
     * @param viewGroup 需要监控的View
     */
    protected void addExposureViewContainer(ViewGroup viewGroup) {
        // The context is cast to Activity before registering. A container is kept only if register
        // returns true, and the HashSet ignores a container that was already added.
        if (ExposureTracker.getInstance().register(((Activity) getContext()), viewGroup)) {
            mExposureViewContainer.add(viewGroup);
        }
    }

    @Override
    public void onPageShow() {
        // First each tracked container is marked as shown, then the page switch is reported with
        // the current params.
        super.onPageShow();
        AppLogger.debug("Page %s shown", this);

        for (ViewGroup viewGroup : mExposureViewContainer) {
            ExposureStat.onContainerShow(viewGroup);
        }
        if (null != this.mPageShowStatHandler) {
            this.mPageShowStatHandler.switchPage(this.statPageShowPublicParams());
        }
    }

    /**
     * The default is an empty map. Overriding it supplies the params used by both onPageShow and
     * updatePageProperties.
     */
    protected Map<String, String> statPageShowPublicParams() {
        return new HashMap<>();
    }

    /**
     * Sends fresh params to the tracker without reporting a page switch.
     */
    protected void updatePageProperties() {
        if (null != this.mPageShowStatHandler) {
            this.mPageShowStatHandler.updateProperties(this.statPageShowPublicParams());
        }
    }

    @Override
    public void onPageHide() {
        // Unlike onPageShow, hiding does not notify the page tracker; it only marks the containers
        // as hidden.
        super.onPageHide();
        AppLogger.debug("Page %s hide", this);

        for (ViewGroup viewGroup : mExposureViewContainer) {
            ExposureStat.onContainerHide(viewGroup);
        }

    }

    /**
     * Does nothing while detached. The flag is set on the activity window, so it affects the whole
     * activity and stays in place until it is cleared.
     */
    protected void keepScreenOn(boolean keepOn) {
        if (getActivity() == null) {
            return;
        }
        if (keepOn) {
            // Activity/Fragment 运行时保持常亮
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // 恢复默认设置，时间到屏幕会熄灭
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Stores the action for the next onResume. If the fragment is already resumed, the action
     * waits until it is paused and resumed again, and a second call before that replaces the first
     * action.
     */
    public void setDelayAction(Action action) {
        this.mDelayAction = action;
    }

    /**
     * The default returns null, and that null is passed straight into the PageTracker constructor.
     */
    protected String customPageName() {
        return null;
    }
}
