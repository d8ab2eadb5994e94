package com.draratro.android.module.home.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.draratro.android.base.WeltezoBaseFragment;

import java.util.List;

/**
 * Pages of the home tab, in the order HomeFragment adds them. The list is held as passed, and
 * setFragments must run before the pager asks for pages.
 */
public class HomePageAdapter extends FragmentPagerAdapter {

    private List<WeltezoBaseFragment> mFragments;

    public HomePageAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(List<WeltezoBaseFragment> fragments) {
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.size();
    }
}
