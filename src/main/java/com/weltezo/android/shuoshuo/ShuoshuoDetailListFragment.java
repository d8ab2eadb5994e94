/*
 * Hosts a vertical pager of shuoshuo detail pages over a list model held by ShuoshuoDetailListVM,
 * and drives playback as the user moves between pages. onCreate takes the list model from
 * setListModel or builds a new one, registers a list observer, and schedules a delayed first-page
 * selection. Page changes go through onPageSelected, which updates the playlist controller,
 * unselects the previous page and selects the new one, waiting for a page fragment that does not
 * exist yet. The nested adapter creates ShuoshuoDetailFragment pages and reads its own fragment
 * cache by reflection so this class can reach live pages by position.
 */
package com.weltezo.android.shuoshuo;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import com.au.pritera.collection.ListChange;
import com.au.pritera.collection.ListObserver;
import com.au.pritera.collection.ObservableList;
import com.au.beldelix.reflect.FieldUtils;
import com.au.vm.Binding;
import com.weltezo.android.hashtag.HashtagListModel;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.shuoshuo.adapter.QrFragmentStateAdapter;
import com.weltezo.android.shuoshuo.event.ShowSlideGuideEvent;
import com.weltezo.android.shuoshuo.player.IShuoshuoPlayList;
import com.weltezo.android.shuoshuo.player.PlaylistController;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.CoverPreLoader;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.NetworkUtils;
import com.weltezo.android.util.ui.MainColorTone;
import com.weltezo.android.widget.lottie.QrLottieAnimationView;
import com.weltezo.android.widget.viewpager2.ViewPager2PageChangeCallback;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatEventBuilder;
import com.melbelio.easylib.base.view.LifecycleFragment;
import com.melbelio.easylib.base.vm.StateObserver;
import com.melbelio.easylib.functions.DelayedAction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@MainColorTone(Color.BLACK)
public class ShuoshuoDetailListFragment extends WeltezoBaseFragment<ShuoshuoDetailListVM> {
    public static final String KEY_POSITION = "position";
    public static final String KEY_COMMENT_CMD = "commentCmd";
    public static final String KEY_COMMENT_ID = "id";
    public static final String KEY_SHOW_HEADER = "show_header";

    /**
     * Static handoff from setListModel to the next instance's onCreate, which clears it so a later
     * fragment does not reuse the same model.
     */
    private static ListPageModel<? extends ShuoshuoInfo> sInitialModel;

    /**
     * Index of the last selected page, or -1 before any selection, which lets onPageSelected skip
     * unselecting on the first call.
     */
    private int mLastIndex = -1;

    private FragmentAdapter mAdapter;
    private ViewPager2 mViewPager;

    private QrLottieAnimationView mWeltezoView;
    private ImageView mIvTitle;
    private ImageView mIvMe;

    private View mErrorView;
    /**
     * Delayed task that selects the starting page; set to null once it has run or once the pager
     * reports a selection, which also makes pause/resume no-ops.
     */
    private Runnable mFirstDelayRunnable;
    private CoverPreLoader mCoverPreloader;
    /**
     * Gate read by the first-delay runnable; while false the runnable keeps rescheduling itself
     * instead of selecting the page.
     */
    private boolean mCountDownToPlayFirst;
    /**
     * At most one lifecycle callback waits for a page fragment to be created; a newer selection
     * unregisters the older one.
     */
    private FragmentManager.FragmentLifecycleCallbacks mPendingPageCallback;

    /**
     * Runs on every list change, so the adapter is refreshed whatever the kind of change.
     */
    private final ListObserver<ShuoshuoInfo> mListObserver = new ListObserver<ShuoshuoInfo>() {
        @Override
        public void onUpdate(ObservableList<ShuoshuoInfo> list, ListChange<ShuoshuoInfo> listChange) {
            mAdapter.notifyDataSetChanged();
            if (vm().mList == null) {
                return;
            }
            // When the list has become a single pending upload item, the error overlay is hidden
            // so that item's page shows instead.
            if (vm().mList.size() == 1 && vm().mList.get(0) instanceof UploadShuoshuoInfo && mErrorView != null && mErrorView.getVisibility() == View.VISIBLE) {
                mErrorView.setVisibility(View.GONE);
            }
        }
    };


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_shuoshuo_detail_list;
    }

    /**
     * Must be called before the fragment's first onCreate; otherwise onCreate builds a fresh
     * ShuoshuoListModel.
     */
    public static void setListModel(ListPageModel<? extends ShuoshuoInfo> model) {
        sInitialModel = model;
    }

    /**
     * Delay before auto-selecting the first page when no model was handed in; a handed-in model
     * gets 0.
     */
    public static final long FIRST_DELAY_DURATION = 3000L;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        AppLogger.d("fragments: %d, %d", getFragmentManager()
                .getFragments()
                .size(), getChildFragmentManager().getFragments().size());

        // Starting page from the arguments, captured by the first-delay runnable below.
        final int position = getArgumentsSafe().getInt(KEY_POSITION, 0);
        // Only the first creation for this view model sets up the model; on recreation the
        // existing list just gets the observer again.
        if (!vm().isInited()) {
            ListPageModel model = sInitialModel;
            sInitialModel = null;
            long firstDelayMillis;
            // A new ShuoshuoListModel wraps the view model's own list; a handed-in model with
            // items instead replaces mList with its items.
            if (model == null) {
                model = new ShuoshuoListModel(vm().mList);
                firstDelayMillis = FIRST_DELAY_DURATION;
            } else {
                firstDelayMillis = 0L;
                if (model.getItems() != null) {
                    vm().mList = model.getItems();
                }
            }
            // Starts unpaused, so the runnable selects the page as soon as its item exists unless
            // pausePlayingCountDown runs first.
            mCountDownToPlayFirst = true;
            // Retries every second until the first item is available and the countdown is not paused
            mFirstDelayRunnable = () -> {
                // The task may fire after the fragment is detached; with no activity it stops
                // without rescheduling.
                if (getActivity() == null) {
                    return;
                }

                ShuoshuoInfo info2 = vm().getShuoshuoInfo(position);
                // Polls every 1000 ms while paused or while the item at position is still missing,
                // e.g. during the initial load.
                if (!mCountDownToPlayFirst || info2 == null) {
                    if (mFirstDelayRunnable != null) {
                        AppGlobals.runOnMainThreadDelayed(mFirstDelayRunnable, 1000L);
                    }
                    return;
                }
                // Cleared before onPageSelected so pause/resume and the pager callback treat the
                // countdown as finished.
                mFirstDelayRunnable = null;

                mCountDownToPlayFirst = false;
                info2.setPlayFadeIn(true);
                onPageSelected(position);
            };
            // With a 0 ms delay this still runs on a later main-loop pass, after onCreate and the
            // view setup have finished.
            AppGlobals.runOnMainThreadDelayed(mFirstDelayRunnable, firstDelayMillis);
            if (vm().mList != null) {
                vm().mList.register(mListObserver);
            }
            vm().init(model, position);
        } else if (vm().mList != null) {
            vm().mList.register(mListObserver);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records the page on screen under the same key that onCreate reads the start position
        // from.
        outState.putInt(KEY_POSITION, mViewPager.getCurrentItem());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowSlideGuideEvent(ShowSlideGuideEvent event) {
        View root = getView();
        if (root == null) {
            return;
        }
        // The stub is replaced by its inflated layout, so a second event finds no stub and
        // returns; the guide is shown at most once per view.
        ViewStub stub = root.findViewById(R.id.stub_slide_guide);
        if (stub == null) {
            return;
        }
        stub.setLayoutResource(R.layout.slide_guide);
        final View view = stub.inflate();
        final GuideAnimator slideGuide = new GuideAnimator(view);
        slideGuide.fadeIn();
        // Tapping the guide stops its animation and hides it for good.
        view.setOnClickListener(v -> {
            slideGuide.cancelAnimations();
            v.setVisibility(View.GONE);
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCoverPreloader = new CoverPreLoader(this);
        mWeltezoView = view.findViewById(R.id.lv_weltezo);
        mViewPager = view.findViewById(R.id.vp_list);
        // The pager consumes the system window insets, so the page views do not receive them.
        ViewCompat.setOnApplyWindowInsetsListener(mViewPager, (view1, insets) -> insets.consumeSystemWindowInsets());
        mIvTitle = view.findViewById(R.id.iv_title);
        mIvMe = view.findViewById(R.id.iv_me);
        // Title and profile icons are shown only when the arguments ask for a header.
        if (getArgumentsSafe().getBoolean(KEY_SHOW_HEADER, false)) {
            mIvTitle.setVisibility(View.VISIBLE);
            mIvMe.setVisibility(View.VISIBLE);
        } else {
            mIvTitle.setVisibility(View.GONE);
            mIvMe.setVisibility(View.GONE);
        }
        mErrorView = getView().findViewById(R.id.fl_error);
        DrawableUtils.applyDefaultCornerRadius(view.findViewById(R.id.tv_home_refresh));
        // Child fragment manager and this fragment's lifecycle tie the page fragments to this
        // fragment, not to the activity.
        mAdapter = new FragmentAdapter(getChildFragmentManager(), getLifecycle());
        mViewPager.setAdapter(mAdapter);
        mViewPager.registerOnPageChangeCallback(new ViewPager2PageChangeCallback(mViewPager) {
            @Override
            public void onPageSelected(int position) {
                // A real pager selection supersedes the delayed first selection, so the pending
                // task is removed.
                if (mFirstDelayRunnable != null) {
                    AppGlobals.removeMainCallbacks(mFirstDelayRunnable);
                    mFirstDelayRunnable = null;
                }

                ShuoshuoDetailListFragment.this.onPageSelected(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // Speak panel shows only when the pager is idle; DRAGGING falls through into
                // SETTLING's break after hiding it.
                switch (state) {
                    case ViewPager2.SCROLL_STATE_IDLE:
                        SpeakPanelController.getInstance().setVisible(true);
                        break;
                    case ViewPager2.SCROLL_STATE_DRAGGING:
                        // 如果是由用户手动滑动导致, 则向上滑动的过程中隐藏
                        SpeakPanelController.getInstance().reset();
                        SpeakPanelController.getInstance().setVisible(false);
                    case ViewPager2.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });
        doBinding();
    }

    /**
     * Example: moving from page 3 to 2 calls onSwitchToPrev(2), unselects page 3, then selects
     * page 2; the first call, with mLastIndex -1, always counts as moving to the next page.
     */
    private void onPageSelected(int position) {
        // Only playlist-capable models take part; the controller index is updated only when this
        // model is the playlist it is currently playing.
        if (vm().model() instanceof IShuoshuoPlayList) {
            if (PlaylistController.getInstance().isCurrentPlayList((IShuoshuoPlayList) vm().model())) {
                PlaylistController.getInstance().setCurrentIndex(position);
            }
            if (position > mLastIndex) {
                ((IShuoshuoPlayList) vm().model()).onSwitchToNext(position);
            } else {
                ((IShuoshuoPlayList) vm().model()).onSwitchToPrev(position);
            }
        }

        if (mLastIndex >= 0) {
            ShuoshuoDetailFragment prevFragment = mAdapter.getFragment(mLastIndex);
            if (prevFragment != null) {
                prevFragment.onPageUnselected();
            }
        }
        mLastIndex = position;
        ShuoshuoInfo shuoshuoInfo = vm().getShuoshuoInfo(position);
        ShuoshuoDetailFragment currentFragment = mAdapter.getFragment(position);
        if (currentFragment != null) {
            // Checked before onPageSelected so we know whether the page already showed this item;
            // if so, no pending callback is needed.
            boolean noUpdate = currentFragment.isSameData(shuoshuoInfo);
            currentFragment.onPageSelected(shuoshuoInfo);
            if (noUpdate) {
                return;
            }
        }
        // An unfinished wait from an earlier selection is dropped so that a stale page does not
        // get selected later.
        if (mPendingPageCallback != null) {
            getChildFragmentManager().unregisterFragmentLifecycleCallbacks(mPendingPageCallback);
        }
        // Handles a page fragment that is missing or was showing other data, by selecting it once
        // its activity is created.
        mPendingPageCallback = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentActivityCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                super.onFragmentActivityCreated(fm, f, savedInstanceState);
                // Matches the fragment the adapter now holds for this position; the callback
                // unregisters itself after the first match.
                if (mAdapter.getFragment(position) == f) {
                    getChildFragmentManager().unregisterFragmentLifecycleCallbacks(this);
                    ((ShuoshuoDetailFragment) f).onPageSelected(shuoshuoInfo);
                }
            }
        };
        getChildFragmentManager().registerFragmentLifecycleCallbacks(mPendingPageCallback, false);
    }

    private void doBinding() {
        Binding binding = new Binding(this);
        // Links the pager's current item to mPagerIndex, so the view model moves the pager by
        // setting that index; the profile icon and refresh button get click handlers.
        binding.bindViewProperties(mViewPager, vm().mPagerIndex)
                .bindClick(R.id.iv_me, this::onMeClick)
                .bindClick(R.id.tv_home_refresh, this::onRefreshClick);
        vm().bind("dataLoadingState", new StateObserver<ListPageViewModel.State>() {
            @Override
            protected void onChanged(ListPageViewModel.State state) {
                switch (state) {
                    case STATE_INIT_REFRESHING:
                        getView().findViewById(R.id.fl_error)
                                .setVisibility(View.GONE);
                        getView().findViewById(R.id.fl_loading)
                                .setVisibility(View.VISIBLE);
                        mWeltezoView.playAnimation();
                        break;
                    // Shows the error overlay with the view model's message or a built-in default,
                    // then falls through to hide the loader as on success.
                    case STATE_ERROR:
                        mErrorView.setVisibility(View.VISIBLE);
                        TextView tv = getView().findViewById(R.id.tv_loading_error);
                        String msg = vm().getErrorMsg();
                        tv.setText(TextUtils.isEmpty(msg) ? "网络信号貌似不太好" : msg);
                    case STATE_SUCCESS:
                    case STATE_NO_MORE_DATA:
                        mWeltezoView.cancelAnimation();
                        getView().findViewById(R.id.fl_loading)
                                .setVisibility(View.GONE);
                        break;
                }
            }
        });
    }


    @Override
    public void onPageShow() {
        super.onPageShow();
        vm().onPageShow();
        // Makes this model the active playlist, tagged with the host activity's class name.
        if (vm().model() instanceof IShuoshuoPlayList && getActivity() != null) {
            PlaylistController.getInstance().setPlayList((IShuoshuoPlayList) vm().model(), getActivity().getClass()
                    .getName());
        }
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        vm().onPageHide();
    }

    void onRefreshClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Refresh starts only when the network check passes.
        if (NetworkUtils.checkNetwork(getContext())) {
            vm().refresh();
        }
    }

    void onMeClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // The profile opens only after the login check, which runs the action through
        // setDelayAction.
        setDelayAction(LoginGuard.withLoginCheck(getContext(), new DelayedAction() {
            @Override
            public void run(boolean success) {
                StatEventBuilder.create("speak_detail", "personal_click")
                        .send();
                Navigator.openUser(getContext(), UserManager.getInstance()
                        .getUser());
            }
        }));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Forwards visibility to the current page only when the view exists and the page's hint
        // differs, to avoid repeated calls.
        if (isAdded() && getView() != null) {
            LifecycleFragment fragment = mAdapter.getFragment(mViewPager.getCurrentItem());
            if (fragment != null) {
                if (fragment.isAdded() && fragment.getUserVisibleHint() != isVisibleToUser) {
                    fragment.setUserVisibleHint(isVisibleToUser);
                }
            }
        }
    }

    public void onShuoshuoUploadFired(String uploadId) {
        vm().onShuoshuoUploadFired(uploadId);
    }

    public void pausePlayingCountDown() {
        // Pausing takes effect only while the first-delay task is still pending; the task then
        // polls every second until resumed.
        if (mFirstDelayRunnable != null && mCountDownToPlayFirst) {
            mCountDownToPlayFirst = false;
        }
    }

    public void resumePlayingCountDown() {
        if (mFirstDelayRunnable != null && !mCountDownToPlayFirst) {
            mCountDownToPlayFirst = true;
        }
    }

    public void onHostActivityBackPressed() {
        // Stops playback only when this fragment's model is the playlist being played, leaving
        // other screens' playback alone.
        if (vm().model() instanceof IShuoshuoPlayList && PlaylistController.getInstance().isCurrentPlayList((IShuoshuoPlayList) vm().model())) {
            PlaylistController.getInstance().stop();
        }
    }

    /**
     * Pager adapter whose item count and items come straight from the view model's current model.
     */
    public class FragmentAdapter extends QrFragmentStateAdapter {

        public FragmentAdapter(@NonNull FragmentActivity activity) {
            this(activity.getSupportFragmentManager(), activity.getLifecycle());
        }

        public FragmentAdapter(@NonNull Fragment host) {
            this(host.getChildFragmentManager(), host.getLifecycle());
        }

        public FragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            // Each page gets its item and a flag for whether the list is a hashtag list.
            ShuoshuoDetailFragment result = ShuoshuoDetailFragment.create(vm().getShuoshuoInfo(position), vm().model() instanceof HashtagListModel);
            result.setCoverLoadedListener(() -> {
                // Preload the covers of the next two items
                for (int i = mViewPager.getCurrentItem() + 1, c = 2; i < vm().getShuoshuoInfoCount() && c > 0; i++, c--) {
                    // Example: on page 4 of 10 this queues the covers of pages 5 and 6; on page 9
                    // only page 10's cover exists to queue.
                    mCoverPreloader.enqueue(vm().getShuoshuoInfo(i).bgImgUrl);
                }
            });
            Bundle args = getArgumentsSafe();
            int posArg = args.getInt(KEY_POSITION, 0);
            int cmdArg = args.getInt(KEY_COMMENT_CMD, -1);
            int idArg = args.getInt(KEY_COMMENT_ID, -1);
            // The initial comment command goes only to the page at the start position, and the
            // keys are removed so a recreated page does not receive it again.
            if (position == posArg && cmdArg != -1) {
                result.setInitialCommentData(cmdArg, idArg);
                args.remove(KEY_COMMENT_CMD);
                args.remove(KEY_COMMENT_ID);
            }
            return result;
        }

        @Override
        public int getItemCount() {
            return vm().getShuoshuoInfoCount();
        }

        /**
         * Returns null when the adapter has not created a fragment for that position's item id.
         */
        public ShuoshuoDetailFragment getFragment(int position) {
            // The adapter keeps its created fragments in the private "mFragments" field
            return (ShuoshuoDetailFragment) ((LongSparseArray) FieldUtils.readField(this, new String[]{"mFragments"})).get(getItemId(position));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registrations in onCreate.
        if (vm().mList != null) {
            vm().mList.unregister(mListObserver);
        }
        EventBus.getDefault()
                .unregister(this);
    }

}
