/*
 * Overrides two SmartRefreshComponent loading states so the content view stays visible. No loading
 * or error view replaces it.
 */
package com.weltezo.android.component;

import com.draratro.android.base.ListPageViewModel;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;

public class DefaultLoadingStateHandler implements SmartRefreshComponent.LoadingStateChangeHandler {

    public DefaultLoadingStateHandler() {

    }

    @Override
    public boolean handleStateChange(ListPageViewModel.State state, SmartRefreshLayout refreshLayout,
            ViewDelegate viewDelegate) {
        // Returning true here stops SmartRefreshComponent from running its own branch, so the
        // loading view never appears on the first load.
        if (ListPageViewModel.State.STATE_INIT_REFRESHING == state) {
            viewDelegate.showContent();
            return true;
        }
        // Any running refresh or load-more animation is left as it is, because the default ERROR
        // branch that finishes them is skipped.
        if (ListPageViewModel.State.STATE_ERROR == state) {
            viewDelegate.showContent();
            return true;
        }
        return false;
    }
}
