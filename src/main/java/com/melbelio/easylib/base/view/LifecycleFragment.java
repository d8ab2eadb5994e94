/*
 * Fragment base that turns attach, visibility, hide and pause events into onPageInit, onPageShow
 * and onPageHide, using four flags reset in onDetach. It also creates pager adapters over its
 * child fragment manager and keeps weak references to them, so a change of its own visibility hint
 * is passed to each adapter's current primary child, read by reflection. Only adapters made
 * through newFragmentPagerAdapter or newFragmentStatePagerAdapter get that forwarding.
 */
package com.melbelio.easylib.base.view;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LifecycleFragment extends Fragment {
    public static final String TAG = "LifecycleFragment";
    /**
     * Weak references let adapters be collected with their pager; the list is created on the first
     * adapter and entries are never removed.
     */
    private List<WeakReference<? extends PagerAdapter>> mFragmentPagerAdapterList;

    /**
     * Set in onActivityCreated; checkPageState does nothing before it.
     */
    private boolean isCreated = false;
    private boolean isInited = false;
    private boolean isPageShow = false;
    /**
     * Set when onPause hides a shown page; onResume re-shows only such pages.
     */
    private boolean isPagePause = false;

    /**
     * 此方法在内部维护一份Adapter 列表，在切换时，会通知adapter的子Fragment 调用里面的
     * setUserVisibleHint 方法
     */
    public <T extends FragmentPagerAdapter> T newFragmentPagerAdapter(Class<T> adapterClass) {
        return newPagerAdapter(adapterClass);
    }

    /**
     * 此方法在内部维护一份Adapter 列表，在切换时，会通知adapter的子Fragment 调用里面的
     * setUserVisibleHint 方法
     */
    public <T extends FragmentStatePagerAdapter> T newFragmentStatePagerAdapter(Class<T> adapterClass) {
        return newPagerAdapter(adapterClass);
    }

    private <T extends PagerAdapter> T newPagerAdapter(Class<T> adapterClass) {
        T adapter = createAdapter(adapterClass);
        if (adapter == null) {
            return null;
        }

        if (mFragmentPagerAdapterList == null) {
            mFragmentPagerAdapterList = new ArrayList<>();
        }

        mFragmentPagerAdapterList.add(new WeakReference<>(adapter));
        return adapter;
    }

    private <T extends PagerAdapter> T createAdapter(Class<T> adapterClass) {
        try {
            if (FragmentPagerAdapter.class.isAssignableFrom(adapterClass)
                    || FragmentStatePagerAdapter.class.isAssignableFrom(adapterClass)) {
                // The adapter class needs a public constructor taking only a FragmentManager,
                // which receives this fragment's child manager; a missing or failing constructor
                // becomes a RuntimeException naming the class.
                Constructor<T> constructor = adapterClass.getConstructor(new Class[]{FragmentManager.class});
                T pagerAdapter = constructor.newInstance(getChildFragmentManager());
                return pagerAdapter;
            }
        } catch (Throwable t) {
            throw new RuntimeException("Cannot create an instance of " + adapterClass, t);
        }

        return null;
    }

    private Fragment getPrimaryFragmentOfPager(PagerAdapter pagerAdapter) {
        try {
            Field field = null;
            if (pagerAdapter instanceof FragmentPagerAdapter) {
                // mCurrentPrimaryItem is a private field of the library adapters; reading it by
                // name gives the fragment last set as primary.
                field = FragmentPagerAdapter.class.getDeclaredField("mCurrentPrimaryItem");
            } else if (pagerAdapter instanceof FragmentStatePagerAdapter) {
                field = FragmentStatePagerAdapter.class.getDeclaredField("mCurrentPrimaryItem");
            }

            field.setAccessible(true);
            Fragment fragment = (Fragment) field.get(pagerAdapter);

            return fragment;
        } catch (Throwable t) {
        }
        // Any failure yields null: a cleared weak reference leaves adapter null, so field stays
        // null and setAccessible throws into the catch; callers then skip that pager.
        return null;
    }


    /**
     * 获取通过fragmentPagerAdapter加载的Fragment
     */
    protected List<Fragment> getFragmentsPassVisibleHint() {
        List<Fragment> fragmentList = new ArrayList<>();
        if (mFragmentPagerAdapterList == null) {
            return fragmentList;
        }

        for (WeakReference<? extends PagerAdapter> ref : mFragmentPagerAdapterList) {
            PagerAdapter adapter = ref.get();
            Fragment fragment = getPrimaryFragmentOfPager(adapter);
            if (fragment != null) {
                fragmentList.add(fragment);
            }
        }

        return fragmentList;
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

        if (isAdded()) {
            // Only while added, since the child fragments belong to this fragment's child manager;
            // each added primary child whose hint differs takes the parent's value, e.g. hiding
            // the parent tab hides its current child page too.
            List<Fragment> fragmentList = getFragmentsPassVisibleHint();
            if (fragmentList != null && !fragmentList.isEmpty()) {
                for (Fragment f : fragmentList) {
                    if (!f.isAdded()) {
                        continue;
                    }
                    if (f.getUserVisibleHint() != isVisibleToUser) {
                        f.setUserVisibleHint(isVisibleToUser);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-shows only a page hidden by onPause that is still visible to the user; one hidden
        // through visibility stays hidden.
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
     * 根据可见性更新页面的初始化、显示和隐藏状态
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

    public boolean isPageShow() {
        // Combines the flag with Fragment.isVisible(), so a hidden fragment or one whose view is
        // not attached reports false.
        return isPageShow && isVisible();
    }

    public boolean isPageInit() {
        return isInited;
    }

    /**
     * 隐藏系统UI 显示全屏
     */
    protected void hideSystemUI() {
        // From KitKat on, sticky immersive mode hides status and navigation bars; older versions
        // use low profile with the same hide and layout flags.
        int uiFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (getActivity() != null) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(uiFlag);
        }
    }

    public int getTitleById() {
        // Default -1; subclasses override to return a title id.
        return -1;
    }
}
