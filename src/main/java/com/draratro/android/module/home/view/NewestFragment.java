/*
 * Shows the newest-articles home tab as a pull-to-refresh article list whose header is an ad
 * banner carousel. The view model drives that header through two keys: "key_ad_group" supplies the
 * ad list and "key_header_visible" shows or hides the banner, which starts hidden. Each banner
 * page that is bound reports an exposure stat. A click on a page reports a click stat and then
 * opens the ad's jump URL. Tapping the tab again scrolls the list to the top and refreshes it.
 */
package com.draratro.android.module.home.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.component.DefaultLoadingStateHandler;
import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.polo.AD;
import com.weltezo.android.util.DeepLinkRouter;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.log.AppLogger;
import com.draratro.android.edit.MainEditEntryUtil;
import com.draratro.android.module.base.ArticleListFragment;
import com.draratro.android.module.home.binding.NetworkErrorCard;
import com.draratro.android.module.home.binding.ContentPlaceholderCard;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.module.home.viewmodel.NewestViewModel;
import com.draratro.android.pojo.AdContentItem;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.stat.PageName;
import com.draratro.android.utils.ImageLoader;
import com.draratro.android.widget.banner.BannerBaseAdapter;
import com.draratro.android.widget.banner.BannerView;
import com.draratro.android.widget.banner.BannerViewIndicator;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import java.util.List;

@PageName("home_new")
public class NewestFragment extends ArticleListFragment<NewestViewModel> implements MainTabClickListener {
    public static NewestFragment newInstance( ) {
        return new NewestFragment();
    }

    /**
     * Clears the inherited mSubItemDetailSingleMode flag at construction, so it is already false
     * by the time the base class sets up its views.
     */
    public NewestFragment() {
        mSubItemDetailSingleMode = false;
    }

    @Override
    protected void initView(View contentView) {
        super.initView(contentView);
        // Runs after super.initView, which this code relies on to have prepared mRecyclerView and
        // mSmartRefreshLayout.
        MainEditEntryUtil.addSwipeListener(mRecyclerView);
        // The cast needs NewestViewModel to be a ListPageViewModel, or it throws
        // ClassCastException. The component ties the refresh layout and the view delegate to that
        // view model, and the default loading-state handler is attached next.
        SmartRefreshComponent component = new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), (ListPageViewModel) vm());
        component.bindLoadingStateHandler(new DefaultLoadingStateHandler());
    }

    @Override
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        super.doRecyclerViewBinding(builder);
        // The spacing lambda gives no gap to position 0 and a gap of 6dp, converted to pixels, to
        // every later position. For example, positions 0, 1 and 2 get 0, 6dp and 6dp.
        final int spaceSize = ScreenUtils.dpToPx(6);
        final int deepBg = ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_background1);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(deepBg,
                8, (viewType, position, totalCount) -> {
            if (position == 0) {
                return 0;
            }
            return spaceSize;
        });
        spaceItemDecoration.decorateLastOne(true);
        mRecyclerView.addItemDecoration(spaceItemDecoration);

        // The placeholder and network-error card binders are registered before
        // bindNormalRecyclerViewBinding adds the normal article binders, and the banner header is
        // added last.
        builder.addItemBinder(new ContentPlaceholderCard())
                .addItemBinder(new NetworkErrorCard());
        bindNormalRecyclerViewBinding(builder);
        builder.addHeaderView(createBannerHeaderView(), true);
    }

    private View createBannerHeaderView() {
        // Inflated against mRecyclerView without attaching, so the header gets layout params that
        // suit the list while the list binding decides where it goes.
        View headerView = getLayoutInflater().inflate(R.layout.item_newest_banner_group, mRecyclerView, false);
        BannerView bannerView = headerView.findViewById(R.id.view_banner);
        ViewPager viewPager = headerView.findViewById(R.id.view_pager);
        BannerViewIndicator bannerViewIndicator = headerView.findViewById(R.id.indicator);
        // The adapter is a non-static inner class, so it can call this fragment's pageName() when
        // it reports stats.
        NewestBannerAdapter bannerAdapter = new NewestBannerAdapter(getContext());
        bannerView.setAdapter(bannerAdapter);
        bannerAdapter.setOnPageClickListener(new BannerBaseAdapter.OnPageClickedListener() {
            @Override
            public void onPageClicked(int position, Object data) {
                // The clicked data is cast to AD, so the adapter must hold only AD items; the
                // "key_ad_group" binding keeps this true by passing in a List<AD>.
                openAdPage(position, (AD) data);
            }

            public void openAdPage(int position, AD ad) {
                // The click stat wraps the ad in the same AdContentItem form that the exposure
                // stat uses, then routes the jump URL through DeepLinkRouter.
                ContentStat.postClick(AdContentItem.createAdContentItem(ad), pageName());
                DeepLinkRouter.openUri(getContext(), ad.getJumpUrl(), false);
            }
        });

        // Runs on every new ad list. The list must be non-null because its size is read. An empty
        // list passes 0 to both the indicator and the position reset, and auto-scroll is restarted
        // each time.
        vm().bind("key_ad_group", new ValueBinding<>(
                viewPager, (ViewPager view, List<AD> data) -> {
            bannerAdapter.setData(data);
            int count = data.size();
            bannerViewIndicator.setCount(count);
            bannerView.resetCurrentPosition(count);
            bannerView.startAutoScroll();
        }));

        // The banner stays hidden until the view model publishes true under "key_header_visible".
        // The value is unboxed, so it must not be null.
        bannerView.setVisibility(View.GONE);
        vm().bind("key_header_visible",
                new ValueBinding<>(bannerView, (BannerView view, Boolean visible) -> {
                    if (visible) {
                        bannerView.setVisibility(View.VISIBLE);
                    } else {
                        bannerView.setVisibility(View.GONE);
                    }
                }));

        return headerView;
    }


    @Override
    public void onTabClick() {
        // A repeat tap on the home tab scrolls the list to the top and starts a refresh.
        scrollToTopAndRefresh();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }

    /**
     * Page views are inflated in createNewView and then filled in convert. Because this is an
     * inner class, each instance holds a reference to the fragment.
     */
    public class NewestBannerAdapter extends BannerBaseAdapter<AD> {

        public NewestBannerAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createNewView(int position, ViewGroup container) {
            return LayoutInflater.from(mContext).inflate(R.layout.item_ad, container, false);
        }

        @Override
        protected void convert(View itemView, AD data, int position) {
            ImageView ivBanner = itemView.findViewById(R.id.iv_banner);
            AppLogger.debug("data.bgImgUrl = %s", data.bgImgUrl);
            // The cast requires the parent of iv_banner in item_ad to supply margin params. All
            // four margins are zeroed so the image spans the whole page, and the params are set
            // again so that the change takes effect.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ivBanner.getLayoutParams();
            layoutParams.rightMargin = 0;
            layoutParams.leftMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.topMargin = 0;
            ivBanner.setLayoutParams(layoutParams);
            // A radius of 0 leaves the banner corners square.
            ImageLoader.loadImageWithRadius(ivBanner, data.bgImgUrl, 0);
            // An exposure is reported each time a page is bound, together with that page's
            // position.
            ContentStat.sendExposure(AdContentItem.createAdContentItem(data), itemView,
                    pageName(), position);
        }
    }
}
