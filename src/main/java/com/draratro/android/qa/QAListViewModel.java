/*
 * Holds the question list state for QAListFragment. A QAListPresenter keeps the items, and each
 * insertion it reports becomes a "dataList" binding value, a prepend at index 0 and an append
 * otherwise; a prepend also fires VME_ON_PREPEND_LIST. Refresh results go to the top and load-more
 * results to the end. One selected position has needScrollComment set on its item: it is turned
 * off for the old item, on page hide and during refresh, and back on at page show or when a
 * pull-down refresh fails. It also fetches a banner ad on refresh, remembers the last shown ad id
 * in preferences, and follows a detail page's selection through the EventBus until onDestroy
 * unregisters it.
 */
package com.draratro.android.qa;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.AppendList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.pritera.collection.ListObserver;
import com.au.beldelix.collection.CollectionUtil;
import com.au.beldelix.debug.Asserts;
import com.weltezo.android.polo.AD;
import com.weltezo.android.util.PreferenceUtils;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.guide.NewbieGuideManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.slidelist.LabelCount;
import com.draratro.android.slidelist.PageCache;

import io.reactivex.functions.Consumer;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QAListViewModel extends ListPageViewModel<QuestionContentItem> {
    static final String VME_ON_PREPEND_LIST = "vme_on_prepend_list";
    static final String VME_SCROLL_TO = "vme_scroll_to";

    /**
     * Returned when no ad id has been stored yet.
     */
    private static final long INVALID_AD_ID = -1L;
    static final String KEY_AD = "key_ad";

    private static final String KEY_QA_AD_LAST_SHOWN_ID = "qa_ad_last_show_id";

    private QAListPresenter mModel = new QAListPresenter();
    private int mCurrentSelectedPosition = -1;

    public QAListViewModel(Application application) {
        super(application);

        EventBus.getDefault().register(this);

        // The key "model_qa_list" is also the label a LabelCount event must carry to reach
        // onDetailListPageSelectEvent, and onDestroy removes it.
        PageCache.getInstance().cachePage("model_qa_list", mModel);

        this.mModel.getItems().register((ListObserver<QuestionContentItem>) (list, change) -> {
            // Only change type 0 is handled, as an insertion whose index picks prepend or append;
            // any other type fails the assertion and is not applied to the binding.
            if(change.getType() != 0) {
                Asserts.assertTrue(false, "暂时只有add的操作");
            } else {
                if(change.getIndex() == 0) {
                    setBindingValue("dataList", PrependList.create(change.getItems()));
                    // The event carries the number of inserted items, which the fragment compares
                    // with getCount.
                    fireEvent(VME_ON_PREPEND_LIST, change.getLength());
                } else {
                    setBindingValue("dataList", AppendList.create(change.getItems()));
                }
            }
        });
    }

    @Override
    protected ListPageModel<QuestionContentItem> model() {
        return this.mModel;
    }

    @Override
    protected void onRefreshList(List<QuestionContentItem> result) {
        if (CollectionUtil.isEmpty(result)) {
            // An empty result shows a toast only when items already exist; an empty first load
            // just leaves the list empty.
            if (getCount() > 0) {
                ToastUtil.showShortText("没有更多内容啦~");
            }
        } else {
            mModel.insertItems(0, result);
        }
    }

    public boolean needShowGuide(int position) {
        return position == 0 && !NewbieGuideManager.getInstance().isQaListItemGuideShown();
    }

    @Override
    protected void onLoadMoreList(List<QuestionContentItem> result) {
        mModel.appendItems(result);
    }

    public int getCount() {
        return mModel.getItemCount();
    }

    public void updateSelectedPosition(int position) {
        AppLogger.log("updateSelectedPosition, " +
                " prePosition: " + mCurrentSelectedPosition +
                "  ,  position: " + position
        );

        // Example: moving from 2 to 3 turns scrolling off for item 2 and on for item 3, each as a
        // single-item update. On the first call the old position is -1, so only the new item is
        // set.
        if(mCurrentSelectedPosition != -1) {
            setScrollComment(mCurrentSelectedPosition, false);
        }
        setScrollComment(position, true);

        mCurrentSelectedPosition = position;
    }

    public void onPageShow() {
        if(mCurrentSelectedPosition != -1) {
            setScrollComment(mCurrentSelectedPosition, true);
        }
    }

    public void onPageHide() {
        if(mCurrentSelectedPosition != -1) {
            setScrollComment(mCurrentSelectedPosition, false);
        }
    }

    private void setScrollComment(int position, boolean show) {
        QuestionContentItem qa = getData(position);
        // A null item is skipped, so no binding update is sent for it.
        if (qa != null) {
            qa.needScrollComment = show;
            setBindingValue("dataList", UpdateSingle.createValueAt(position, qa));
        }
    }

    @Override
    public void refresh() {
        // A refresh that arrives while loading is dropped, including its ad fetch.
        if(isLoading()) return;

        List<QuestionContentItem> dataList = (List<QuestionContentItem>) getValue("dataList");
        // The ad is fetched only when the list is empty or no ad value is held. An empty ad is
        // stored as null, and an ad whose id equals the last shown id is not stored at all.
        if(CollectionUtil.isEmpty(dataList) || getValue(KEY_AD) == null) {
            mModel.fetchBannerAd().subscribe((Consumer<AD>) ad -> {
                if(ad.isEmpty()) {
                    ad = null;
                } else {
                    if(getLastShownAdId() == ad.id) {
                        AppLogger.log("ad already shown, id: " + ad.id);
                        return;
                    }
                }

                setValue(KEY_AD, ad);
            }, Throwable::printStackTrace);
        }

        super.refresh();

        // Scrolling on the selected item is switched off during the refresh; a successful prepend
        // reselects position 0, and a failed pull-down refresh restores it in onThrowableOccur.
        if (mCurrentSelectedPosition != -1) {
            setScrollComment(mCurrentSelectedPosition, false);
        }
    }

    public void setAdShown(long adId) {
        PreferenceUtils.putLong(AppGlobals.getAppContext(), KEY_QA_AD_LAST_SHOWN_ID, adId);
    }

    public long getLastShownAdId() {
        return PreferenceUtils.getLongOrDefault(AppGlobals.getAppContext(), KEY_QA_AD_LAST_SHOWN_ID, INVALID_AD_ID);
    }

    @Override
    protected void onThrowableOccur(Throwable e) {
        super.onThrowableOccur(e);

        // Only a failure during the pull-down refreshing state restores the selected item's
        // scrolling.
        if (getBindingValue("dataLoadingState") != ListPageViewModel.State.STATE_DOWN_REFRESHING) {
            return;
        }

        if (mCurrentSelectedPosition != -1) {
            setScrollComment(mCurrentSelectedPosition, true);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        EventBus.getDefault().unregister(this);
        PageCache.getInstance().removePage("model_qa_list");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDetailListPageSelectEvent(LabelCount event) {
        if(!"model_qa_list".equalsIgnoreCase(event.label)) return;

        // event.count is used as a position, and out-of-range values are ignored. Example: with 20
        // items, position 18 passes the same threshold as the fragment's scroll listener, so
        // "qa_detail" is set as the secondary source and more items are loaded.
        if(event.count >= 0 && event.count < getCount()) {
            fireEvent(VME_SCROLL_TO, event.count);
            updateSelectedPosition(event.count);

            int count = getCount();
            if(event.count > QAListFragment.LAST_COUNT_TO_LOAD_MORE && event.count >= count - QAListFragment.LAST_COUNT_TO_LOAD_MORE) {
                mModel.setSecondary("qa_detail");
                loadMore();
            }
        }
    }
}
