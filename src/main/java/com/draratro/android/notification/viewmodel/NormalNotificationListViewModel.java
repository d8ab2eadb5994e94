package com.draratro.android.notification.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.notification.pojo.NormalNotification;

import io.reactivex.Observable;

/**
 * Same click flow as the interaction list, but isRead is a long here, hence the 0L and 1L
 * literals.
 */
public class NormalNotificationListViewModel extends ListPageViewModel<NormalNotification> {

    public static final String VME_NAV_TO_ARTICLE_PAGE = "vme_nav_to_article_page";
    public static final String VE_ITEM_CLICK = "ve_item_click";
    private ListPageModel<NormalNotification> mModel;

    public NormalNotificationListViewModel(Application application) {
        super(application);
        bindListItemViewEventHandler(VE_ITEM_CLICK, (ListItemViewEventHandler<NormalNotification>) (event, position, notification, unused2, unused3) -> {
            // The row is refreshed only when it goes from unread to read. A read item just
            // navigates.
            if (notification.isRead == 0L) {
                notification.isRead = 1L;
                // Replaces only the item at the clicked position in "dataList".
                setBindingValue("dataList", UpdateSingle.createValueAt(position, notification));
            }
            fireEvent(VME_NAV_TO_ARTICLE_PAGE, notification);
        });
    }

    @Override
    protected ListPageModel<NormalNotification> model() {
        // Created on the first call and cached, so later calls return the same model.
        if (mModel == null) {
            mModel = new ListPageModel<NormalNotification>() {
                @Override
                protected Observable<ListData<NormalNotification>> loadPage(int page, int pageSize) {
                    return ApiClient.getInstance().getApiService().getNormalNotificationList(page, pageSize)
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
