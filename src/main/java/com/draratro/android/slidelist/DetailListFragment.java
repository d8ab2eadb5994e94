/*
 * Pages through a list of content items, one child detail fragment per item, inside a ViewPager2
 * whose swipe input is turned off, so pages change only through code such as the pull listeners at
 * the end. The list comes either from a deep-link Uri (one question or vote built from its id) or
 * from a page model looked up in PageCache by the argument key, and the view model shares that
 * model's list. Selecting a page takes the shared header and footer views from the previous child
 * and hands them to the new one, waiting for the child to be created if needed. The view model
 * must be initialised in onCreate before onViewCreated builds the adapter, because the adapter
 * reads its item count from the view model.
 */
package com.draratro.android.slidelist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.au.pritera.collection.ListObserver;
import com.au.beldelix.reflect.ReflectUtils;
import com.au.vm.Binding;
import com.weltezo.android.shuoshuo.GuideAnimator;
import com.weltezo.android.shuoshuo.GuideManager;
import com.weltezo.android.shuoshuo.adapter.QrFragmentStateAdapter;
import com.weltezo.android.shuoshuo.event.ShowSlideGuideEvent;
import com.weltezo.android.util.DrawableUtils;
import com.melbelio.easylib.network.NetworkUtils;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.view.VoteDetailFragment;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.question.view.QuestionFragment;
import com.melbelio.easylib.base.view.LifecycleFragment;
import com.melbelio.easylib.base.vm.StateObserver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 详情页列表
 */
public class DetailListFragment extends WeltezoBaseFragment<DetailListVM> {

    /**
     * Argument keys; KEY_POSITION is also the key under which the current page is saved in
     * instance state.
     */
    public static final String KEY_POSITION = "position";
    public static final String KEY_FRAGMENT_CLASS = "fragment_class";
    public static final String KEY_MODEL = "model";
    public static final String KEY_IS_OWNER = "is_owner";

    private ViewPager2 mViewPager;
    private FragmentAdapter mAdapter;
    private ListObserver<ContentItem> mListObserver;
    private String mFragmentClass;
    private View mHeaderView;
    private View mFooterView;
    private View mErrorView;
    /**
     * Position whose fragment gets this fragment's arguments and Uri; getItem resets it to -1
     * after the first such fragment, so later fragments at that position do not receive them.
     */
    private int mJumpPosition = -1;
    // 列表进来后，实际响应的位置
    private int mSpecifiedPosition = -1;
    /**
     * Last position handled by onPageSelected; -1 until the first selection, so the first call
     * always passes the same-position check and has no previous page to unselect.
     */
    private int mLastIndex = -1;
    private Uri mUriData;

    /**
     * Only affects the first load if called before onCreate, which passes mUriData to init.
     */
    public void setUriData(Uri uriData) {
        mUriData = uriData;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        Bundle args = getArgumentsSafe();
        if (savedInstanceState != null) {
            // Copies the arguments so the fragment's own bundle is not changed; the saved position
            // wins, then the argument position, then -1.
            args = new Bundle(args);
            args.putInt(KEY_POSITION, savedInstanceState.getInt(KEY_POSITION, args.getInt(KEY_POSITION, -1)));
        }
        init(args, mUriData);
    }

    @Override
    public void onHandleNewIntent(Intent intent) {
        super.onHandleNewIntent(intent);
        mUriData = intent.getData();
        // Runs init again with the new Uri; since the view model is already initialised by then,
        // only the fragment class and positions are replaced, not the model.
        init(getArgumentsSafe(), mUriData);
    }

    /**
     * Resolves the fragment class, model and start position from a deep link or from arguments,
     * then wires the view model to the model once.
     */
    private void init(Bundle args, Uri data) {
        ListPageModel model;
        boolean isOwner = true;
        try {
            String key;
            // 处理来自深链接的情况
            if (data != null) {
                String host = data.getHost();
                key = host;
                // A missing or non-numeric id throws here and ends in the catch block, which
                // finishes the activity.
                long id = Long.valueOf(data.getQueryParameter("id"));
                switch (host) {
                    case "question":
                        mFragmentClass = QuestionFragment.class.getName();
                        QuestionContentItem questionInfo = QuestionContentItem.construct(id);
                        model = new SingleItemPageModel<>(questionInfo);
                        break;
                    case "vote":
                        mFragmentClass = VoteDetailFragment.class.getName();
                        VoteContentItem voteContentItem = VoteContentItem.construct(id);
                        model = new SingleItemPageModel<>(voteContentItem);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid host of Uri data:" + host);
                }
                // A deep link always shows a single item, so it starts at page 0.
                mSpecifiedPosition = 0;
            } else {
                mSpecifiedPosition = args.getInt(KEY_POSITION, -1);
                mFragmentClass = args.getString(KEY_FRAGMENT_CLASS, "");
                key = args.getString(KEY_MODEL, "");
                isOwner = args.getBoolean(KEY_IS_OWNER, false);
                model = PageCache.getInstance().getPage(key);
            }
            mJumpPosition = mSpecifiedPosition;
            if (!TextUtils.isEmpty(key)) {
                // Initialises only once: a view model that already holds a model keeps it.
                if (!vm().isInited()) {
                    // VM与ListPageModel共用同一份列表数据
                    if (model.getItems() != null) {
                        vm().mList = model.getItems();
                    }
                    if (vm().mList != null) {
                        // Any list change reloads every page; when the list holds exactly one item
                        // the error view is hidden.
                        mListObserver = (list, change) -> {
                            mAdapter.notifyDataSetChanged();
                            if (vm().mList == null) {
                                return;
                            }
                            if (vm().mList.size() == 1 && vm().mList.get(0) instanceof ContentItem) {
                                if (mErrorView != null && mErrorView.getVisibility() == View.VISIBLE) {
                                    mErrorView.setVisibility(View.GONE);
                                }
                            }
                        };
                        vm().mList.register(mListObserver);
                    }
                    vm().init(model, mSpecifiedPosition, isOwner);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ((Activity) getContext()).finish();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the pager reopens on the same page.
        int position = mViewPager.getCurrentItem();
        outState.putInt(KEY_POSITION, position);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeaderView = view.findViewById(R.id.layout_header);
        mFooterView = view.findViewById(R.id.layout_footer);
        mFooterView.findViewById(R.id.tv_prepare_answer).setBackground(DrawableUtils.createSolidDrawable(getResources().getColor(R.color.default_background1), (float) ScreenUtils.dpToPx(16.0F)));

        mViewPager = view.findViewById(R.id.vp_list);
        // Keeps one page on each side alive; with user input disabled, pages change only through
        // setCurrentItem or the bound pager index.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setUserInputEnabled(false);
        mErrorView = getView().findViewById(R.id.fl_error);
        DrawableUtils.applyDefaultCornerRadius(view.findViewById(R.id.tv_home_refresh));

        mAdapter = new FragmentAdapter(getChildFragmentManager(), getLifecycle());
        mViewPager.setAdapter(mAdapter);
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                try {
                    // 停止滑动动画
                    RecyclerView recyclerView = (RecyclerView) ReflectUtils.getFieldValue(mViewPager, "mRecyclerView");
                    // Reads private RecyclerView fields by reflection; any failure is ignored so
                    // the selection below still runs.
                    Object scrollEventAdapter = ReflectUtils.getFieldValue(recyclerView, "mViewFlinger");
                    ReflectUtils.invokeMethod(scrollEventAdapter, "stop");
                } catch (Throwable ignore) {

                }
                AppLogger.log("-------- selected position: " + position);
                DetailListFragment.this.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // Dragging ends the slide guide and disables guides until the pager is idle again.
                switch (state) {
                    case ViewPager2.SCROLL_STATE_IDLE:
                        GuideManager.getInstance().setEnabled(true);
                        break;
                    case ViewPager2.SCROLL_STATE_DRAGGING:
                        GuideManager.getInstance().finishSlideGuide();
                        GuideManager.getInstance().setEnabled(false);
                        break;
                }
            }
        });


        // Binds the pager to the view model's pager index, which init has already set to the start
        // position.
        doBinding();

        // Selects the start page directly; if the pager later reports the same position, the
        // mLastIndex check makes it a no-op.
        if (vm().getItemCount() > 0 && mSpecifiedPosition >= 0) {
            AppLogger.log("-------mSpecifiedPosition: " + mSpecifiedPosition);
            onPageSelected(mSpecifiedPosition);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowSlideGuideEvent(ShowSlideGuideEvent event) {
        View root = getView();
        // Nothing is shown when the view is gone or the stub is no longer found.
        if (root == null) {
            return;
        }
        ViewStub viewStub = root.findViewById(R.id.stub_slide_guide);
        if (viewStub == null) {
            return;
        }
        viewStub.setLayoutResource(R.layout.slide_guide);
        View view = viewStub.inflate();
        GuideAnimator guide = new GuideAnimator(view);
        guide.fadeIn();
        // Tapping the overlay stops its animation and hides it.
        view.setOnClickListener(v -> {
            guide.cancelAnimations();
            v.setVisibility(View.GONE);
        });
    }

    /**
     * Handles a newly selected position: loading and counting on forward moves, unselecting the
     * old child and selecting the new one.
     */
    private void onPageSelected(int position) {
        if (mLastIndex == position) {
            return;
        }
        // Only forward moves post LabelCount and ask the view model to load more; for example
        // moving from 2 to 5 posts, moving from 5 to 4 does not.
        if (position > mLastIndex) {
            String model = getArgumentsSafe().getString(KEY_MODEL, "");
            EventBus.getDefault().post(new LabelCount(model, position));
            vm().onPageSelected(position);
        }
        if (mLastIndex >= 0) {
            BaseDetailFragment beforeFragment = mAdapter.getFragment(mLastIndex);
            if (beforeFragment != null) {
                onPageUnSelected(beforeFragment);
            }
        }
        mLastIndex = position;
        ContentItem contentItem = vm().getItemInfo(position);
        BaseDetailFragment baseDetailFragment = mAdapter.getFragment(position);
        // An existing child is selected at once; if it already shows this item nothing more is
        // done, otherwise the callback below selects it again once its replacement is created.
        if (baseDetailFragment != null) {
            boolean isSameData = baseDetailFragment.isSameData(contentItem);
            onPageSelected(baseDetailFragment, contentItem);
            if (isSameData) {
                return;
            }
        }
        // fragment尚未创建时, 等其创建后再处理选中
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentActivityCreated(@NonNull FragmentManager fm, @NonNull final Fragment f, @Nullable Bundle savedInstanceState) {
                super.onFragmentActivityCreated(fm, f, savedInstanceState);
                // The callback stays registered until the fragment held at this position reaches
                // activity-created; fragments are compared by identity.
                if (mAdapter.getFragment(position) == f) {
                    // 马上注销, 防止重复调用
                    getChildFragmentManager().unregisterFragmentLifecycleCallbacks(this);
                    BaseDetailFragment<BaseDetailViewModel> baseDetailF = (BaseDetailFragment<BaseDetailViewModel>) f;
                    onPageSelected(baseDetailF, contentItem);
                }
            }
        }, false);
    }

    /**
     * The selected child receives the shared header and footer views and is told whether the list
     * is in single-item mode.
     */
    private void onPageSelected(BaseDetailFragment<BaseDetailViewModel> selectedFragment, ContentItem item) {
        selectedFragment.setHeaderView(mHeaderView);
        selectedFragment.setFooterView(mFooterView);
        selectedFragment.setUserVisibleHint(true);
        selectedFragment.onPageSelected(item, vm().isSingleMode());
    }

    /**
     * Reverses onPageSelected so only the current child holds the header and footer views.
     */
    private void onPageUnSelected(BaseDetailFragment<BaseDetailViewModel> beforeFragment) {
        beforeFragment.setHeaderView(null);
        beforeFragment.setFooterView(null);
        beforeFragment.setUserVisibleHint(false);
        beforeFragment.onPageUnselected();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_detail_list;
    }

    private void doBinding() {
        new Binding(DetailListFragment.this)
                .bindViewProperties(mViewPager, vm().mPagerIndex)
                .bindClick(R.id.tv_home_refresh, this::onRefreshClick);
        // An initial refresh hides the error view; an error shows it with the view model's message
        // or a default text.
        vm().bind("dataLoadingState", new StateObserver<ListPageViewModel.State>() {

            @Override
            protected void onChanged(ListPageViewModel.State state) {
                switch (state) {
                    case STATE_INIT_REFRESHING:
                        getView().findViewById(R.id.fl_error).setVisibility(View.GONE);
                        break;
                    case STATE_ERROR: {
                        mErrorView.setVisibility(View.VISIBLE);
                        TextView errorView = getView().findViewById(R.id.tv_loading_error);
                        String error = vm().getErrorMsg();
                        errorView.setText(TextUtils.isEmpty(error) ? "网络信号貌似不太好" : error);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        vm().onPageShow();
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        vm().onPageHide();
    }

    /**
     * Haptic feedback is given either way, but a refresh is only requested when the network is
     * available.
     */
    void onRefreshClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            vm().refresh();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // 同步当前页fragment的可见状态
        if (isAdded() && getView() != null) {
            LifecycleFragment currentFragment = mAdapter.getFragment(mViewPager.getCurrentItem());
            boolean invokeHint = currentFragment != null &&
                    currentFragment.isAdded() &&
                    currentFragment.getUserVisibleHint() != isVisibleToUser;
            if (invokeHint) {
                currentFragment.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Detaches from the list shared with the page model so the observer stops referencing this
        // fragment.
        if (mListObserver != null) {
            vm().mList.unregister(mListObserver);
            mListObserver = null;
        }
        // Only the owner of the cached page removes it from PageCache.
        if (vm().isOwner()) {
            PageCache.getInstance().removePage(getArgumentsSafe().getString(KEY_MODEL, ""));
        }

    }

    /**
     * Creates one child per item and exposes the adapter's created children by position.
     */
    public class FragmentAdapter extends QrFragmentStateAdapter {
        public FragmentAdapter(@NonNull FragmentActivity fragmentActivity) {
            this(fragmentActivity.getSupportFragmentManager(), fragmentActivity.getLifecycle());
        }

        public FragmentAdapter(@NonNull Fragment fragment) {
            this(fragment.getChildFragmentManager(), fragment.getLifecycle());
        }

        public FragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Builds a new instance of the class named by mFragmentClass on each call and fills
            // its arguments from the item at this position.
            try {
                ContentItem contentItem = vm().getItemInfo(position);
                BaseDetailFragment baseDetailFragment = (BaseDetailFragment) ReflectUtils.newInstance(Class.forName(mFragmentClass));

                // Only the child at the jump position gets this fragment's arguments and deep-link
                // Uri, once.
                if (position == mJumpPosition) {
                    baseDetailFragment.setArguments(getArgumentsSafe());
                    baseDetailFragment.setUriData(mUriData);
                    mJumpPosition = -1;
                }
                baseDetailFragment.setArgumentFromItemData(contentItem, position, vm().isSingleMode());
                // Children do not draw their own header or footer because the shared views are
                // handed to them on selection.
                baseDetailFragment.getArgumentsSafe().putBoolean("extra_show_custom_header", false);
                baseDetailFragment.getArgumentsSafe().putBoolean("extra_show_custom_footer", false);
                baseDetailFragment.setRefreshReleasedListener(mRefreshReleasedListener);

                return baseDetailFragment;
            } catch (Throwable e) {
                e.printStackTrace();
                // Any creation failure is rethrown with the position, so the pager never receives
                // a missing fragment.
                throw new IllegalStateException("Cannot create fragment for position " + position, e);
            }
        }

        @Override
        public int getItemCount() {
            return vm().getItemCount();
        }

        public BaseDetailFragment getFragment(int position) {
            // Looks up the adapter's private fragment map by item id; returns null when no
            // fragment exists yet for that position.
            LongSparseArray<Fragment> fragments = (LongSparseArray<Fragment>) ReflectUtils.getFieldValue(this, "mFragments");
            Fragment fragment = fragments.get(getItemId(position));
            return (BaseDetailFragment) fragment;
        }
    }

    /**
     * With swipes disabled, a released pull-down moves to the previous page and a cancelled
     * pull-up moves to the next; for example on page 0 a release gives -1 and nothing happens.
     */
    NestedSmartRefreshLayout.RefreshPullListener mRefreshReleasedListener = new NestedSmartRefreshLayout.RefreshPullListener() {
        @Override
        public void onRefreshRelease() {
            int pos = mViewPager.getCurrentItem() - 1;
            if (pos >= 0) {
                AppLogger.log("snap to previous one : %d", pos);
                mViewPager.setCurrentItem(pos);
            }
        }

        @Override
        public void onPullUpCanceled() {
            int pos = mViewPager.getCurrentItem() + 1;
            if (pos < vm().getItemCount()) {
                AppLogger.log("snap to next one : %d", pos);
                mViewPager.setCurrentItem(pos);
            }
        }
    };
}
