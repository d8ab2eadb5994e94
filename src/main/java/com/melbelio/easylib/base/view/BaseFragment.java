/*
 * Fragment base on top of LifecycleFragment that inflates a root layout, hands it to a
 * FragmentViewDelegate with the content layout id, and holds a ViewModel from createViewModel or
 * the generic argument. The view model is resolved in onAttach, observes the lifecycle from
 * onCreateView until onDestroyView, and is stopped and destroyed when the host activity pauses
 * while finishing.
 */
package com.melbelio.easylib.base.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melbelio.easylib.ResourceIds;
import com.melbelio.easylib.base.view.delegate.FragmentViewDelegate;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.network.ReflectUtil;

import cn.uc.android.lib.valuebinding.mvvm.ViewModelProviderUtil;

public class BaseFragment<T extends BaseViewModel> extends LifecycleFragment {

    private View mRootView;
    private ViewDelegate mViewDelegate;
    private T mViewModel;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolved in onAttach so vm() already works in onCreate; observer registration waits for
        // onCreateView.
        mViewModel = createViewModel();
        if (mViewModel == null) {
            Class<T> clazz = ReflectUtil.resolveGenericClass(getClass());
            if (null != clazz) {
                mViewModel = ViewModelProviderUtil.getViewModelProvider(this).get(clazz);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutResId(), container, false);
        mViewDelegate = new FragmentViewDelegate(this, mRootView);

        mViewDelegate.setContentLayout(getContentLayoutResId());
        if (mViewModel != null) {
            // Paired with the removal in onDestroyView, so each rebuilt view registers the view
            // model again.
            getLifecycle().addObserver(mViewModel);
        }
        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        Activity activity = getActivity();
        // getActivity() is null once detached; teardown runs only when the host activity is
        // finishing.
        if (activity != null && activity.isFinishing() && mViewModel != null) {
            getLifecycle().removeObserver(mViewModel);
            mViewModel.onStop(this);
            mViewModel.onDestroy(this);
        }
    }

    @LayoutRes
    protected int getLayoutResId() {
        return ResourceIds.LayoutIds.layout_root;
    }

    protected T vm() {
        return mViewModel;
    }

    public ViewDelegate getViewDelegate() {
        return mViewDelegate;
    }

    public Bundle getArgumentsSafe() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            // A new Bundle per call, so values put into it are not kept on the fragment.
            bundle = new Bundle();
        }
        return bundle;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mViewModel != null) {
            getLifecycle().removeObserver(mViewModel);
        }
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
