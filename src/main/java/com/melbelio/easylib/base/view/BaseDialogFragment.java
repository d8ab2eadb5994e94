/*
 * Dialog fragment base that binds a ViewModel, builds its view through a FragmentViewDelegate, and
 * turns visibility changes into onPageInit, onPageShow and onPageHide. onCreate takes the view
 * model from createViewModel or, failing that, from the generic argument. onActivityCreated marks
 * the fragment created and posts a first visibility check; onHiddenChanged, setUserVisibleHint,
 * onResume and onPause then drive checkPageState through four flags that onDetach resets.
 */
package com.melbelio.easylib.base.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melbelio.easylib.ResourceIds;
import com.melbelio.easylib.base.view.delegate.FragmentViewDelegate;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.network.ReflectUtil;

import cn.uc.android.lib.valuebinding.mvvm.ViewModelProviderUtil;

/**
 * 基础DialogFragment，提供ViewModel绑定及页面初始化、显示、隐藏回调
 */
public class BaseDialogFragment<T extends BaseViewModel> extends DialogFragment {

    private View mRootView;
    private ViewDelegate mViewDelegate;

    /**
     * Set in onActivityCreated; until then checkPageState drops visibility changes.
     */
    private boolean isCreated = false;
    private boolean isInited = false;
    /**
     * True between onPageShow and onPageHide; overrides of those must call super to keep it
     * current.
     */
    private boolean isPageShow = false;
    /**
     * Marks a hide caused by onPause, so onResume re-shows only pages hidden that way.
     */
    private boolean isPagePause = false;
    private T mViewModel;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewModel = createViewModel();
        // Only a null factory result falls back to reflection; a factory-made view model is not
        // added as a lifecycle observer here.
        if (mViewModel == null) {
            Class<T> clazz = ReflectUtil.resolveGenericClass(getClass());
            if (null != clazz) {
                mViewModel = ViewModelProviderUtil.getViewModelProvider(this).get(clazz);
                getLifecycle().addObserver(mViewModel);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The listener removes itself on its first call, so the status bar background is made
        // transparent once, just before the first draw.
        if (transparencyStatusBar()) {
            final View decorView = dialog.getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                    View statusBarBackground = decorView.findViewById(android.R.id.statusBarBackground);
                    if (statusBarBackground != null) {
                        statusBarBackground.setBackground(new ColorDrawable(Color.TRANSPARENT));
                    }
                    return true;
                }
            });
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the activity's inflater; container supplies layout params but the view is not
        // attached to it.
        mRootView = getActivity().getLayoutInflater().inflate(getLayoutResId(), container, false);
        mViewDelegate = new FragmentViewDelegate(this, mRootView);
        mViewDelegate.setContentLayout(getContentLayoutResId());
        return mRootView;
    }


    protected boolean transparencyStatusBar() {
        return true;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isCreated = true;
        // Posted, so the first check runs on the view's message queue after onActivityCreated
        // returns.
        getView().post(() -> checkPageState(getUserVisibleHint()));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isCreated = false;
        isInited = false;
        isPageShow = false;
        isPagePause = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        checkPageState(!hidden);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        checkPageState(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dialog shown, paused, then resumed while still visible gets onPageShow again; one
        // hidden through visibility stays hidden.
        if (isCreated && isInited && !isPageShow && isPagePause) {
            if (getUserVisibleHint()) {
                isPagePause = false;
                onPageShow();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (isCreated && isInited) {
            if (isPageShow) {
                isPagePause = true;
                onPageHide();
            }
        }
    }

    /**
     * Visible: onPageInit once, then onPageShow if not shown. Not visible: onPageHide only after
     * init and while shown. Calls before isCreated are dropped, not queued.
     */
    public void checkPageState(boolean isVisibleToUser) {
        if (!isCreated) {
            return;
        }

        if (isVisibleToUser) {
            if (!isInited) {
                isInited = true;
                onPageInit();
            }
            if (!isPageShow) {
                onPageShow();
            }
        } else if (isInited) {
            if (isPageShow) {
                onPageHide();
            }
        }
    }

    protected void onPageInit() {

    }

    public void onPageShow() {
        isPageShow = true;
    }

    public void onPageHide() {
        isPageShow = false;
    }

    @LayoutRes
    protected int getLayoutResId() {
        return ResourceIds.LayoutIds.layout_root;
    }

    protected void showLoadingView() {
        // The delegate exists only after onCreateView, so these show methods must not be called
        // earlier.
        mViewDelegate.showLoading();
    }

    protected void showEmptyView() {
        mViewDelegate.showEmpty();
    }

    protected void showContentView() {
        mViewDelegate.showContent();
    }

    protected void showErrorView() {
        mViewDelegate.showError();
    }

    public ViewDelegate getViewDelegate() {
        return mViewDelegate;
    }

    public Bundle getArgumentsSafe() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            // Bundle.EMPTY is one shared instance, so callers should only read it, unlike
            // BaseFragment's fresh Bundle.
            bundle = Bundle.EMPTY;
        }
        return bundle;
    }

    protected T vm() {
        return mViewModel;
    }

    protected T createViewModel() {
        return null;
    }


    // 内容填充布局id
    @LayoutRes
    protected int getContentLayoutResId() {
        return -1;
    }
}
