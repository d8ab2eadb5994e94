package com.melbelio.easylib.base.view;

import android.text.TextUtils;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows one fragment at a time in a container and tracks the current one by its tag.
 */
public class FragmentController {

    @IdRes
    private int containerId;
    private FragmentManager fragmentManager;
    private IFragmentProvider fragmentProvider;
    private String currentTag;

    private OnFragmentChangeListener changeListener;

    /*
     * @param containerId Fragment container view ID.
     * @param fragmentProvider provides Fragment by tag.
     */
    public FragmentController(@IdRes int containerId, @NonNull FragmentManager fragmentManager, @NonNull IFragmentProvider fragmentProvider) {
        // Enforces the non-null annotations at runtime.
        if (fragmentManager == null) {
            throw new RuntimeException("FragmentManager Should Not Be Null!");
        }

        if (fragmentProvider == null) {
            throw new RuntimeException("FragmentProvider Should Not Be Null!");
        }

        this.containerId = containerId;
        this.fragmentManager = fragmentManager;
        this.fragmentProvider = fragmentProvider;
    }

    /**
     * Tip: will searching the fragment in FragmentManager by tag.
     * If there isn't such fragment , the FragmentProvider will create fragment by tag.
     *
     * @param tag for FragmentTransaction to hide or show, and add if there isn't such fragment.
     */
    public boolean switchToTag(String tag) {
        Fragment futuristic = findOrCreateFragment(tag);
        return switchTo(futuristic, tag);
    }

    /**
     * Hides the current fragment and shows the given one, adding it with the tag if it isn't added yet.
     *
     * @param futuristic the fragment instance to hide or show, and add if there isn't such fragment.
     * @param tag        for FragmentTransaction to hide or show, and add if there isn't such fragment.
     */
    public boolean switchTo(Fragment futuristic, String tag) {
        if (futuristic == null || TextUtils.isEmpty(tag)) {
            return false;
        }

        Fragment current = fragmentManager.findFragmentByTag(this.currentTag);
        if(current == futuristic){
            // 已是当前fragment，不重复切换
            return false;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The previous fragment is hidden in the same transaction, and its visibility hint is
        // cleared immediately.
        if (current != null && current.isAdded()) {
            transaction.hide(current);
            current.setUserVisibleHint(false);
            notifyFragmentHide(current);
        } else if (current == null) {
            hideOtherFragments(transaction, futuristic);
        }

        // Updated before the commit, so getCurrentTag reports the new tag even if the commit is
        // lost.
        this.currentTag = tag;

        if (!futuristic.isAdded()) {
            // A newly added fragment gets no setUserVisibleHint call and keeps the Fragment
            // default of true. Allowing state loss lets a switch after state save go through, but
            // it may not survive a restore.
            transaction.add(containerId, futuristic, tag).commitAllowingStateLoss();
        } else {
            transaction.show(futuristic)
                    .commitAllowingStateLoss();
            futuristic.setUserVisibleHint(true);
        }

        // Called after the commit is scheduled, not after it has executed.
        notifyFragmentShow(futuristic);
        return true;
    }

    // Hides fragments restored into the container that are not tracked as the current one.
    private void hideOtherFragments(FragmentTransaction transaction, Fragment keep) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && fragment != keep && fragment.isAdded()
                    && fragment.getId() == containerId && !fragment.isHidden()) {
                transaction.hide(fragment);
            }
        }
    }

    public Fragment getCurrentFragment() {
        if (!TextUtils.isEmpty(currentTag)) {
            return fragmentManager.findFragmentByTag(this.currentTag);
        }

        return null;
    }

    public String getCurrentTag() {
        return currentTag;
    }

    /**
     * Prefers the instance already in the manager, so a restored fragment is reused rather than
     * duplicated. Returns null for an empty tag, or when the provider returns null.
     */
    public Fragment findOrCreateFragment(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }

        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = fragmentProvider.getItem(tag);
        }

        return fragment;
    }

    private void notifyFragmentHide(Fragment fragment) {
        if (changeListener != null) {
            changeListener.onFragmentHide(fragment);
        }
    }

    private void notifyFragmentShow(Fragment fragment) {
        if (changeListener != null) {
            changeListener.onFragmentShow(fragment);
        }
    }

    public void setOnFragmentChangeListener(OnFragmentChangeListener listener) {
        this.changeListener = listener;
    }

    public interface IFragmentProvider {
        Fragment getItem(String tag);
    }

    public interface OnFragmentChangeListener {
        void onFragmentHide(Fragment fragment);

        void onFragmentShow(Fragment fragment);
    }
}
