/*
 * Hosts the emotion picker: a tabbed ViewPager with one EmotionListFragment per category reported
 * by EmotionCategoryViewModel. The screen starts in the loading state, and view-model events move
 * it to empty, error or content. The content is built only on the loaded event. A click listener
 * given to this fragment is handed to every page fragment at build time. Tapping the error view
 * shows loading again and refreshes the view model, which answers through the same events.
 */
package com.draratro.android.article.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.weltezo.android.util.EmptyErrorViews;
import com.draratro.android.R;
import com.draratro.android.article.pojo.EmotionCategoryInfo;
import com.draratro.android.article.viewmodel.EmotionCategoryViewModel;
import com.draratro.android.base.WeltezoBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class EmotionCategoryFragment extends WeltezoBaseFragment<EmotionCategoryViewModel> {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * The adapter holds this list by reference, so pages appended here are what the pager shows.
     */
    private List<WeltezoBaseFragment> mFragments = new ArrayList<>(2);
    private OnEmotionClickListener mEmotionClickListener;

    public static EmotionCategoryFragment newInstance() {
        return new EmotionCategoryFragment();
    }

    /**
     * Must be called before the loaded event: initContentView copies the current listener into
     * each page fragment, and later changes do not reach existing pages.
     */
    public void setOnEmotionClickListener(OnEmotionClickListener onEmotionClickListener) {
        mEmotionClickListener = onEmotionClickListener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.setBackgroundColor(Color.WHITE);
        // Loading is shown before the base setup runs, so the screen is not blank while categories
        // are being fetched.
        getViewDelegate().showLoading();
        super.onViewCreated(view, savedInstanceState);

        mViewPager = view.findViewById(R.id.viewpager);
        mTabLayout = view.findViewById(R.id.tab_layout);

        vm().bindVmEventHandler("vme_emotion_category_empty", (vmEvent) -> {
            getViewDelegate().showEmpty();
        });

        vm().bindVmEventHandler("vme_emotion_category_error", (vmEvent) -> {
            getViewDelegate().showError();
        });


        // Content is built only when the categories have arrived, because initContentView reads
        // the list from the view model.
        vm().bindVmEventHandler("vme_emotion_category_loaded", (vmEvent) -> {
            initContentView();
            getViewDelegate().showContent();
        });

    }

    private void initContentView() {
        List<EmotionCategoryInfo> emotionCategoryInfoList = vm().getEmotionCategoryInfoList();
        List<String> pageTitleList = new ArrayList<>();
        // One page and one title per category, kept in the same order, so page i and tab i
        // describe the same category.
        for (EmotionCategoryInfo emotionCategoryInfo : emotionCategoryInfoList) {
            EmotionListFragment emotionListFragment = EmotionListFragment.newInstance(emotionCategoryInfo);
            emotionListFragment.setOnEmotionClickListener(mEmotionClickListener);
            mFragments.add(emotionListFragment);
            pageTitleList.add(emotionCategoryInfo.categoryName);
        }
        EmotionListPageAdapter pagerAdapter = newFragmentPagerAdapter(EmotionListPageAdapter.class);
        pagerAdapter.setData(mFragments, pageTitleList);
        mViewPager.setAdapter(pagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                // A custom tab view replaces the default label so that color and weight can change
                // with selection; the title is looked up by the same index as the tab.
                View emotionTab = getLayoutInflater().inflate(R.layout.view_emotion_tab, mTabLayout, false);
                TextView name = emotionTab.findViewById(R.id.name);
                name.setText(pageTitleList.get(i));
                tab.setCustomView(emotionTab);
            }
        }

        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    TextView name = customView.findViewById(R.id.name);
                    changeTabNameStyle(name, true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    TextView name = customView.findViewById(R.id.name);
                    changeTabNameStyle(name, false);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
            }
        });

        // The listener is added after setupWithViewPager, when tab 0 may already be selected.
        // Calling select() on a tab that is already selected goes to onTabReselected, which
        // applies the bold style.
        TabLayout.Tab tab = mTabLayout.getTabAt(0);
        if (tab != null) {
            tab.select();
        }
    }

    private void changeTabNameStyle(TextView name, boolean isSelected) {
        if (isSelected) {
            name.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text1));
            name.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            name.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text3));
            // A null typeface puts the text back to the regular face after bold.
            name.setTypeface(null);
        }
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        EmptyErrorViews.getEmptyInfoView(emptyView).setText("暂无资源");
        // Sets the message text and hides the view returned by getEmptyView, leaving only the
        // text.
        EmptyErrorViews.getEmptyView(emptyView).setVisibility(View.GONE);
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        super.onErrorViewShown(errorView);
        EmptyErrorViews.getErrorView(errorView).setVisibility(View.GONE);
    }

    @Override
    public void onErrorClick(View view) {
        super.onErrorClick(view);
        getViewDelegate().showLoading();
        // The refreshed result comes back through the empty, error or loaded events bound in
        // onViewCreated.
        vm().refresh();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_emotion_category;
    }
}
