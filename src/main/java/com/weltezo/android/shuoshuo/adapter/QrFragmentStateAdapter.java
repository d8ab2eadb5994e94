/*
 * Adapts ViewPager2's fragment paging to a getItem(position) style. createFragment is final and
 * passes each position to the subclass's getItem, so subclasses supply pages only through getItem.
 */
package com.weltezo.android.shuoshuo.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Fragment pages for a ViewPager2: subclasses create the page for a position through getItem.
 */
public abstract class QrFragmentStateAdapter extends FragmentStateAdapter {

    public QrFragmentStateAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    public abstract Fragment getItem(int position);

    @NonNull
    @Override
    public final Fragment createFragment(int position) {
        // FragmentStateAdapter expects a new Fragment instance on each call, so getItem should not
        // return a cached page.
        return getItem(position);
    }
}
