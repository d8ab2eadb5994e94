/*
 * Keeps a vote feed in a VoteListLoader and mirrors each item addition into the bound "dataList"
 * value. A refresh inserts its page at index 0 and a load-more appends. One listener on the
 * loader's items turns each insert into a PrependList or AppendList update, so the view receives
 * only the new rows. The loader sits in PageCache under "model_vote_list" from construction until
 * onDestroy, and the same label filters page-selection events, which scroll the list and can
 * trigger loading more. Vote results arriving on the event bus update the matching item in place.
 */
package com.draratro.android.module.vote.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.AppendList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.pritera.collection.ListObserver;
import com.au.beldelix.collection.CollectionUtil;
import com.au.beldelix.scheduling.Asserts;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.module.vote.event.VoteIdInfo;
import com.draratro.android.module.vote.model.VoteListLoader;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.slidelist.LabelCount;
import com.draratro.android.slidelist.PageCache;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoteListViewModel extends ArticleListViewModel {

    public static final String VME_SCROLL_TO = "vme_scroll_to";
    public static final String VM_ON_PREPEND_LIST = "vme_on_prepend_list";

    /**
     * Declared with the raw ListPageModel type but always created as a VoteListLoader, which the
     * constructor and onDetailListPageSelectEvent rely on when they cast it back.
     */
    public ListPageModel mModel = new VoteListLoader();

    public VoteListViewModel(Application application) {
        super(application);

        // Uses the same label that onDetailListPageSelectEvent compares against; onDestroy removes
        // the entry, so the cache holds the loader only while this view model lives.
        PageCache.getInstance().cachePage("model_vote_list", mModel);

        VoteListLoader voteListLoader = (VoteListLoader) mModel;

        // Only this listener writes "dataList" for inserts: onRefreshList and onLoadMoreList
        // change the loader and leave forwarding the rows to this callback.
        voteListLoader.getItems().register((ListObserver<VoteContentItem>) (observable, change) -> {
            // only add operations (action 0) are expected here
            if (change.getType() != 0) {
                Asserts.assertTrue(false, "\u6682\u65f6\u53ea\u6709add\u7684\u64cd\u4f5c");
                return;
            }
            //前插和末插
            if (change.getIndex() == 0) {
                //前插
                setBindingValue("dataList", PrependList.create(change.getItems()));
                // Also fires the number of rows put on top, e.g. 5 for a refresh that returned 5
                // items.
                fireEvent(VM_ON_PREPEND_LIST, change.getLength());
            } else {
                //末插
                setBindingValue("dataList", AppendList.create(change.getItems()));
            }
        });

    }

    @Override
    protected ListPageModel<ContentItem> model() {
        return mModel;
    }

    @Override
    public int getCount() {
        // The count comes from the loader rather than from the bound "dataList" value.
        return mModel.getItemCount();
    }

    @Override
    protected void onRefreshList(List list) {
        // An empty refresh ends here, and the toast appears only when the list already has items,
        // so an empty first load stays silent.
        if (CollectionUtil.isEmpty(list)) {
            if (getCount() > 0) {
                ToastUtil.showShortText("\u6ca1\u6709\u66f4\u591a\u5185\u5bb9\u5566~");
            }
            return;
        }
        // Inserting at index 0 makes the item listener take the prepend branch and fire
        // VM_ON_PREPEND_LIST.
        mModel.insertItems(0, list);
    }

    @Override
    protected void onLoadMoreList(List list) {
        // The item listener forwards these rows as an AppendList whenever their start index is not
        // 0.
        mModel.appendItems(list);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onVoteSuccess(VoteIdInfo voteInfo) {
        if (voteInfo == null) {
            return;
        }
        // Every item is cast to VoteContentItem below, so this list must hold only vote items.
        List<ContentItem> dataList = getDataList();
        if (CollectionUtil.isEmpty(dataList)) {
            return;
        }

        for (ContentItem datum : dataList) {
            VoteContentItem voteContentItem = (VoteContentItem) datum;
            // Only the first item with a matching vote id is changed: its vote info is replaced
            // and re-sent as a single-item update, and the rest of the list is left untouched.
            if (voteContentItem.voteInfo.id == voteInfo.voteId) {
                voteContentItem.voteInfo = voteInfo.info;
                setBindingValue("dataList", UpdateSingle.createWithoutIndex(datum));
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDetailListPageSelectEvent(LabelCount labelCount) {
        //选中某个页码
        if ("model_vote_list".equalsIgnoreCase(labelCount.label)) {
            // The label count is treated as a zero-based item index and is ignored outside 0 to
            // getCount()-1.
            if (labelCount.count >= 0 && labelCount.count < getCount()) {
                fireEvent(VME_SCROLL_TO, labelCount.count);
                int count = getCount();
                // With 20 items, index 17 (17 >= 20-3) switches the loader to "vote_detail" and
                // loads more, while index 16 does not. Indices 0 to 3 never load from here.
                if (labelCount.count > 3 && labelCount.count >= count - 3) {
                    ((VoteListLoader) mModel).setSecondary("vote_detail");
                    loadMore();
                }
            }
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        PageCache.getInstance().removePage("model_vote_list");
    }

    @Override
    public String pageName() {
        return "vote_list";
    }
}
