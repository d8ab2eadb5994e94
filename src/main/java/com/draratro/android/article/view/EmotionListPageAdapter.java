/*
 * Pages the emotion-category fragments for a ViewPager from two lists given through setData:
 * fragments and titles, matched by position. Fragment count and lookup come from the fragment
 * list. Titles fall back to an empty string when the title list is empty.
 */
package com.draratro.android.article.view;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.base.WeltezoBaseFragment;

import java.util.Collection;
import java.util.List;

public class EmotionListPageAdapter extends FragmentPagerAdapter {

    private List<WeltezoBaseFragment> mFragmentList;
    private List<String> mPageTitleList;

    public EmotionListPageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Both lists are kept by reference, not copied, and this must be called before the pager reads
     * the count, which uses the fragment list.
     */
    public void setData(List<WeltezoBaseFragment> fragmentList, List<String> pageTitleList) {
        mFragmentList = fragmentList;
        mPageTitleList = pageTitleList;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // An empty title list gives "" for every position; otherwise the titles must be at least
        // as long as the fragment list.
        if (CollectionUtil.isEmpty((Collection) mPageTitleList)) {
            return "";
        } else {
            return mPageTitleList.get(position);
        }
    }
}
