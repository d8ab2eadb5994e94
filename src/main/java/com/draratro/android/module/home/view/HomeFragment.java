/*
 * Builds the home screen: a ViewPager with three feed pages (following, recommended, newest) under
 * a TabLayout with custom text tabs, plus a collapsible audio bar above them. Views are looked up
 * in onViewCreated, while the pager, adapter, tab headers and player callback are set up later in
 * onActivityCreated, which relies on those views. The global player drives the audio bar through
 * mPlayCallback, and an EventBus event hides it; onDestroyView undoes both registrations. A header
 * tap scrolls the current page to the top, and onTabClick forwards to the visible page.
 */
package com.draratro.android.module.home.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.R;
import com.draratro.android.audio.AudioRoot;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.audio.pojo.AudioDetailPlayable;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.follow.feed.FollowFeedFragment;
import com.draratro.android.module.base.ArticleListFragment;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.PlayModel;
import com.draratro.android.player.global.GlobalPlayController;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends WeltezoBaseFragment implements MainTabClickListener {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Pages in pager order; their indexes line up with the tab titles and the indicator colours,
     * all three entries long.
     */
    private List<WeltezoBaseFragment> mFragments = new ArrayList<>(2);

    private ViewGroup mAudioTopEntry;
    private TextView mTvAudioTitle;
    private TextView mTvAudioDuration;
    private ImageView mIvAudioClose;

    /**
     * Registered in onViewCreated and unregistered in onDestroyView.
     */
    public HomeFragment() {
    }

    /**
     * Keeps the audio bar in step with the global player between onActivityCreated and
     * onDestroyView.
     */
    PlayModel.CallbackAdapter<IPlayable> mPlayCallback = new PlayModel.CallbackAdapter<IPlayable>() {

        @Override
        public void onPlayableEvent(IPlayable playable) {
            // Any play state other than 2 shows the bar and refreshes its text. Remaining time is
            // duration times the unplayed fraction, with progress read as a percentage: duration
            // 200 and progress 25 give 200 * (1 - 0.25) = 150.
            if (playable.getPlayState() != 2) {
                if (mAudioTopEntry.getVisibility() != View.VISIBLE) {
                    setAudioEntryVisibility(View.VISIBLE);
                }

                if (playable instanceof AudioDetailPlayable) {
                    mTvAudioTitle.setText(((AudioDetailPlayable)playable).getTitle());
                }

                mTvAudioDuration.setText(TimeFormatUtil.formatDuration(
                        (long) (playable.duration() * (1 - playable.progress() / 100.00))));
            }
        }

        @Override
        public void onPlayEnd(IPlayable playable) {
            super.onPlayEnd(playable);
            // At the end of playback, the bar shows the full duration again in minutes and
            // seconds.
            mTvAudioDuration.setText(TimeFormatUtil.formatMinutesSeconds(playable.duration()));
        }

        @Override
        public void onLoadError(IPlayable playable) {

        }

        @Override
        public void onKicked(@Nullable IPlayable playable) {

        }

    };


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // From here until onDestroyView, handleAudioCanceledEvent receives AudioRoot posts on the
        // main thread.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clearing first stops a repeated call from appending a second set of pages.
        mFragments.clear();
        mFragments.add(FollowFeedFragment.newInstance());
        mFragments.add(RecommendFragment.newInstance());
        mFragments.add(NewestFragment.newInstance());

        mViewPager.setOffscreenPageLimit(1);
        HomePageAdapter adapter = newFragmentPagerAdapter(HomePageAdapter.class);
        adapter.setFragments(mFragments);
        mViewPager.setAdapter(adapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Indicator colour per page, indexed by page position.
            private int[] mColors = new int[]{
                    getResources().getColor(R.color.secondary_background3),
                    getResources().getColor(R.color.secondary_background4),
                    getResources().getColor(R.color.secondary_background5),
            };

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The last page has no next colour, so its own colour is used and position + 1
                // never runs past the array. Otherwise the colour blends toward the next page by
                // the scroll offset: position 0 at offset 0.5 gives the midpoint of the first two
                // colours.
                if (position == mTabLayout.getTabCount() - 1) {
                    mTabLayout.setSelectedTabIndicatorColor(mColors[position]);
                } else {
                    int color = DrawableUtils.evaluateColor(
                            mColors[position], mColors[position + 1], positionOffset);
                    mTabLayout.setSelectedTabIndicatorColor(color);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Raises the offscreen limit to cover every page up to the selected one, so
                // visited pages stay alive: selecting position 2 sets the limit to 3. Selecting a
                // lower page never lowers it.
                int pageNumber = position + 1;
                if (pageNumber > mViewPager.getOffscreenPageLimit()) {
                    mViewPager.setOffscreenPageLimit(pageNumber);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Must run before initTabLayout, which customises the tabs this call creates from the
        // adapter's pages.
        mTabLayout.setupWithViewPager(mViewPager);
        initTabLayout();
        GlobalPlayController.getInstance().addCallback(mPlayCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAudioCanceledEvent(AudioRoot audioRoot) {
        setAudioEntryVisibility(View.GONE);
    }

    /**
     * Animates the bar appearing or disappearing over 300ms by letting the parent transition its
     * layout change. Returning early when the visibility already matches avoids a needless
     * transition.
     */
    private void setAudioEntryVisibility(int visibility) {
        if (mAudioTopEntry.getVisibility() == visibility) {
            return;
        }

        AutoTransition transition = new AutoTransition();
        transition.setDuration(300);
        TransitionManager.beginDelayedTransition((ViewGroup) mAudioTopEntry.getParent(), transition);

        mAudioTopEntry.setVisibility(visibility);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_home;
    }


    protected void initView(View view) {
        mTabLayout = view.findViewById(R.id.tab_layout);
        mViewPager = view.findViewById(R.id.view_pager);

        mAudioTopEntry = view.findViewById(R.id.fl_audio_top_entry);
        mTvAudioTitle = view.findViewById(R.id.tv_audio_title);
        mTvAudioDuration = view.findViewById(R.id.tv_audio_duration);
        mIvAudioClose = view.findViewById(R.id.iv_close);

        // Closing hides the bar first, then releases the global player's model.
        ViewUtils.setDebouncedClickListener(mIvAudioClose, v -> {
            setAudioEntryVisibility(View.GONE);

            GlobalPlayController.getInstance().getPlayModel().release();
        });

        // Opens the playing audio: a loaded detail object is opened directly. Otherwise a positive
        // post id opens the comment view for biz type 13 or the reply view for 14. Other types,
        // ids of 0 or below, and playables that are not audio do nothing.
        ViewUtils.setDebouncedClickListener(mAudioTopEntry, v -> {
            IPlayable currentPlayable = GlobalPlayController.getInstance().getPlayModel().getCurrentPlayable();

            if (currentPlayable instanceof AudioDetailPlayable) {
                AudioDetailPlayable playable = (AudioDetailPlayable) currentPlayable;
                AudioDetail audioDetail = playable.getAudioDetail();

                if (audioDetail != null) {
                    Navigator.openAudioDetail(getContext(), audioDetail);
                } else if (playable.getAudioPostId() > 0) {
                    if (playable.getAudioBizType() == 13) {
                        Navigator.openAudioDetailForComment(getContext(), playable.getAudioPostId(), 0);
                    } else if (playable.getAudioBizType() == 14) {
                        Navigator.openAudioDetailForReply(getContext(), playable.getAudioPostId(), 0);
                    }
                }
            }
        });

        // Tapping the header scrolls the visible page to its top when that page is an article
        // list; any failure is printed and swallowed.
        ViewUtils.setThrottledClickListener(view.findViewById(R.id.fl_home_header), v -> {
            try {
                int pos = mViewPager.getCurrentItem();
                WeltezoBaseFragment fragment = mFragments.get(pos);
                if (fragment instanceof ArticleListFragment) {
                    ArticleListFragment currentFragment = (ArticleListFragment)  fragment;
                    currentFragment.scrollToTop();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Unregisters the EventBus subscriber, releases the player and removes the callback, balancing
     * the registrations made in onViewCreated and onActivityCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        GlobalPlayController.getInstance().getPlayModel().release();
        GlobalPlayController.getInstance().removeCallback(mPlayCallback);
    }

    /**
     * Switches a tab title between selected (bold, larger) and unselected (normal, 16) styles.
     * Once the view is laid out, the text stays at 16 and is scaled from 1 to 1.3125 or back over
     * 400ms. Since 1.3125 is 21/16, the result matches the size the branch for views not yet laid
     * out sets directly.
     */
    private void animateTabView(TextView tv, boolean show) {
        if (tv.getHeight() > 0) {
            tv.setTextSize(16f);

            if (show) {
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            } else {
                tv.setTypeface(null);
            }

            float startScale = show ? 1f : 1.3125f;
            float endScale = show ? 1.3125f : 1f;

            // Vertical pivot as a fraction of view height, placed at the bottom of vertically
            // centred text so the text grows upward: height 100px and text size 48px give (48 +
            // 100) / 200 = 0.74.
            float progress = (1f * tv.getTextSize() + tv.getHeight()) / (2f * tv.getHeight());
            ScaleAnimation animation = new ScaleAnimation(startScale, endScale, startScale,  endScale,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, progress);
            animation.setDuration(400);

            animation.setInterpolator((input) -> EaseInterpolators.EaseInterpolator.getInterpolation(input));

            // Filling before and after holds the start scale before the animation runs and keeps
            // the end scale once it finishes, since a view animation otherwise snaps back.
            animation.setFillBefore(true);
            animation.setFillAfter(true);
            tv.startAnimation(animation);
        } else {
            // Before layout there is nothing to animate, so the final size and weight are set
            // directly.
            if (show) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            } else {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                tv.setTypeface(null);
            }
        }
    }

    /**
     * Replaces each tab's content with a custom title view, indexing titles by tab position, so
     * exactly three tabs are expected.
     */
    private void initTabLayout() {
        String[] titles = new String[]{"关注", "推荐", "最新"};
        final int tabCount = mTabLayout.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            View child = getLayoutInflater().inflate(R.layout.tab_user, mTabLayout, false);
            ((TextView) child.findViewById(R.id.text1)).setText(titles[i]);

            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            // remove tab padding
            ViewCompat.setPaddingRelative(tab.view, 0, 0, 0, 0);
            tab.setCustomView(child);
        }

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView == null) {
                    return;
                }

                TextView tabTextView = customView.findViewById(R.id.text1);
                animateTabView(tabTextView, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView == null) {
                    return;
                }

                TextView tabTextView = customView.findViewById(R.id.text1);
                animateTabView(tabTextView, false);
            }

            // A reselect runs the selected animation again.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
            }
        });

        // Starts on the second tab, the recommended page; the pager follows the selection.
        TabLayout.Tab tab = mTabLayout.getTabAt(1);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Passes a tab click to the visible page if it implements MainTabClickListener; errors are
     * printed and ignored.
     */
    private void scrollCurrentPage() {
        try {
            int pos = mViewPager.getCurrentItem();
            WeltezoBaseFragment fragment = mFragments.get(pos);
            if (fragment instanceof MainTabClickListener) {
                ((MainTabClickListener) fragment).onTabClick();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTabClick() {
        scrollCurrentPage();
    }
}
