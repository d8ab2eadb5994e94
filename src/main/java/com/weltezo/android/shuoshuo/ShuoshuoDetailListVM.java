/*
 * Holds the list model behind the detail pager, the pager index bound to the view, and the
 * slide-guide setting pushed into the shared SpeakPanelController. init must run once before the
 * item getters, which read mModel directly. onPageShow reapplies the panel state, refreshes when
 * empty, and otherwise moves the pager to the playlist controller's index. Refreshed and loaded
 * pages are written into the model.
 */
package com.weltezo.android.shuoshuo;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.au.pritera.collection.ObservableList;
import com.au.beldelix.check.Preconditions;
import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.view.utils.ViewProperty;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.shuoshuo.player.IShuoshuoPlayList;
import com.weltezo.android.shuoshuo.player.PlaylistController;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ShuoshuoDetailListVM extends ListPageViewModel<ShuoshuoInfo> {
    /**
     * Pager position shared with the fragment through its binding; setting it moves the pager.
     */
    ViewProperty.PagerIndex mPagerIndex = new ViewProperty.PagerIndex(0);
    ObservableList<ShuoshuoInfo> mList = new ObservableList<>(new ArrayList<>());
    /**
     * Null until init; isInited and isListEmpty rely on that.
     */
    private ListPageModel<? extends ShuoshuoInfo> mModel;
    private boolean mEnableSlideGuide;

    public ShuoshuoDetailListVM(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<ShuoshuoInfo> model() {
        return (ListPageModel<ShuoshuoInfo>) mModel;
    }

    boolean isInited() {
        return mModel != null;
    }

    void init(ListPageModel<? extends ShuoshuoInfo> model, int position) {
        mModel = model;
        Preconditions.checkState(mModel != null);
        // The slide guide is off for publish-detail lists and for lists with exactly one item.
        mEnableSlideGuide = !(model instanceof PublishDetailListModel) && mModel.getItemCount() != 1;
        SpeakPanelController.getInstance().setSlideGuideEnabled(mEnableSlideGuide);
        mPagerIndex.set(position);
    }

    void onPageShow() {
        SpeakPanelController.getInstance().setSlideGuideEnabled(mEnableSlideGuide);
        SpeakPanelController.getInstance().setVisible(true);
        // An empty list triggers a refresh instead of syncing the pager.
        if (getShuoshuoInfoCount() == 0) {
            refresh();
        } else if (model() instanceof IShuoshuoPlayList && PlaylistController.getInstance().isCurrentPlayList((IShuoshuoPlayList) model())) {
            int idx = PlaylistController.getInstance().getCurrentIndex();
            // A negative controller index means no valid position and is ignored; an equal index
            // skips a redundant set.
            if (mPagerIndex.get() != idx && idx >= 0) {
                mPagerIndex.set(idx);
            }
        }
    }

    void onPageHide() {
        SpeakPanelController.getInstance().setVisible(false);
    }

    @Override
    protected void onRefreshList(List<ShuoshuoInfo> list) {
        ((ListPageModel<ShuoshuoInfo>) mModel).setList(list);
    }

    @Override
    protected void onLoadMoreList(List<ShuoshuoInfo> list) {
        ((ListPageModel<ShuoshuoInfo>) mModel).appendItems(list);
    }

    @Override
    protected boolean isListEmpty() {
        // No model counts as empty.
        return mModel == null || CollectionUtil.isEmpty((Collection) mModel.getItems());
    }


    /**
     * Needs init to have run, since it reads mModel without a null check.
     */
    public ShuoshuoInfo getShuoshuoInfo(int position) {
        return mModel.getItem(position);
    }

    public int getShuoshuoInfoCount() {
        return mModel.getItemCount();
    }


    void updateShuoshuoInfo(int position, ShuoshuoInfo info) {
        // Out-of-range positions and null items are ignored, so the list is left unchanged.
        if (position < 0 || position >= mList.size() || info == null) {
            return;
        }
        mList.set(position, info);

    }

    void onShuoshuoUploadFired(String uploadId) {
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        // Releases the pager binding with the view model.
        mPagerIndex.unbindAll();
    }
}
