/*
 * View model for the like list: it pages LikeNotification items from the API through a lazily
 * built ListPageModel. It registers the item-click handler in its constructor. A click marks an
 * unread item as read, updates only that row, and then fires VME_NAV_TO_ARTICLE_PAGE with the item
 * for the activity to navigate. initDataList() starts loading through refresh().
 */
package com.draratro.android.notification.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.notification.pojo.LikeNotification;

import io.reactivex.Observable;

public class LikeListViewModel extends ListPageViewModel<LikeNotification> {
    /**
     * Both keys are also used by LikeListActivity, so renaming one requires matching changes
     * there.
     */
    public static final String VME_NAV_TO_ARTICLE_PAGE = "vme_nav_to_article_page";
    public static final String VE_ITEM_CLICK = "ve_item_click";

    private ListPageModel<LikeNotification> mModel;

    public LikeListViewModel(Application application) {
        super(application);

        bindListItemViewEventHandler(VE_ITEM_CLICK,
                (ListItemViewEventHandler<LikeNotification>) (viewName, position, like, holder, updateBinding) -> {
            // Only isRead == 0 triggers a row update; the navigation event fires for every click,
            // read or not.
            if (like.isRead == 0) {
                like.isRead = 1;
                // UpdateSingle replaces just the clicked position instead of rebinding the whole
                // list.
                setBindingValue("dataList", UpdateSingle.createValueAt(position, like));
            }
            fireEvent(VME_NAV_TO_ARTICLE_PAGE, like);
        });
    }

    @Override
    protected ListPageModel<LikeNotification> model() {
        // Built once and reused, so all pages are requested through the same model.
        if (mModel == null) {
            mModel = new ListPageModel<LikeNotification>() {
                @Override
                protected Observable<ListData<LikeNotification>> loadPage(int currentIndex, int pageIndex) {
                    // The request runs on the IO scheduler, and extractData turns the response
                    // into ListData. Results are delivered on the main thread, so binding updates
                    // happen on the UI thread; currentIndex and pageIndex are passed through
                    // unchanged.
                    return ApiClient.getInstance().getApiService().getLikeNotificationList(currentIndex, pageIndex)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .compose(ResponseTransformers.extractData())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
                }
            };
        }
        return mModel;
    }

    public void initDataList() {
        refresh();
    }
}
