/*
 * Activity base that sets a root layout, wraps it in an ActivityViewDelegate given the content
 * layout id, and obtains a ViewModel whose class is the subclass's generic argument. The view
 * model observes the activity lifecycle; when the activity pauses while finishing, it is detached
 * and told to stop and then destroy.
 */
package com.melbelio.easylib.base.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.common.activity.ActivityInitializer;
import com.melbelio.easylib.ResourceIds;
import com.melbelio.easylib.base.view.delegate.ActivityViewDelegate;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.network.NetworkUtils;
import com.melbelio.easylib.network.ReflectUtil;

import cn.uc.android.lib.valuebinding.mvvm.ViewModelProviderUtil;

public class BaseActivity<T extends BaseViewModel> extends AppCompatActivity {

    private ViewDelegate mViewDelegate;
    private T mViewModel;

    public static final String TAG = "BaseActivity";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityInitializer.init(this);
        setContentView(getLayoutResID());
        mViewDelegate = new ActivityViewDelegate(this);

        mViewDelegate.setContentLayout(getContentLayoutResId());

        // Null when the subclass gives no concrete type argument; vm() then returns null.
        Class<T> clazz = ReflectUtil.resolveGenericClass(getClass());
        if (null != clazz) {
            mViewModel = ViewModelProviderUtil.getViewModelProvider(this).get(clazz);
            getLifecycle().addObserver(mViewModel);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetworkUtils.onActivityStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs only when finishing, so a pause for backgrounding or a configuration change leaves
        // the view model alive.
        if (isFinishing() && mViewModel != null) {
            getLifecycle().removeObserver(mViewModel);
            mViewModel.onStop(this);
            mViewModel.onDestroy(this);
        }
    }

    @LayoutRes
    protected int getLayoutResID() {
        return ResourceIds.LayoutIds.layout_root;
    }

    // 内容填充布局id
    @LayoutRes
    protected int getContentLayoutResId() {
        // Default -1 goes to the delegate unchanged; subclasses override with a real layout id.
        return -1;
    }


    public ViewDelegate getViewDelegate() {
        return mViewDelegate;
    }

    public Bundle getExtraSafe() {
        Intent i = getIntent();
        Bundle data = i.getExtras();
        // An activity started without extras gets an empty Bundle, so callers never see null.
        if (data == null) {
            data = new Bundle();
        }
        return data;
    }

    protected T vm() {
        return mViewModel;
    }
}
