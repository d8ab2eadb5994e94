package com.draratro.android.notification.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.notification.pojo.CommonNotification;
import com.draratro.android.notification.pojo.InteractNotification;

import io.reactivex.Observable;

/**
 * Interaction notification list. Tapping an item marks it read, then asks the view to open the
 * related article.
 */
public class InteractListViewModel extends ListPageViewModel<InteractNotification> {

    public static final String VME_NAV_TO_ARTICLE_PAGE = "vme_nav_to_article_page";
    public static final String VE_ITEM_CLICK = "ve_item_click";
    private ListPageModel<InteractNotification> mModel;

    public InteractListViewModel(Application application) {
        super(application);
        // Only the position and the item are used. The unread check skips the list update for
        // items that are already read.
        bindListItemViewEventHandler(VE_ITEM_CLICK, (ListItemViewEventHandler<InteractNotification>) (event, position, interactNotification, unused2, unused3) -> {
            if (interactNotification.isRead == 0) {
                interactNotification.isRead = 1;
                // Replaces only the row at this position, not the whole "dataList".
                setBindingValue("dataList", UpdateSingle.createValueAt(position, interactNotification));
            }
            fireEvent(VME_NAV_TO_ARTICLE_PAGE, interactNotification);
        });
    }

    @Override
    protected ListPageModel<InteractNotification> model() {
        // Built on first use and cached, so every page request goes through the same model.
        if (mModel == null) {
            mModel = new ListPageModel<InteractNotification>() {
                @Override
                protected Observable<ListData<InteractNotification>> loadPage(int page, int pageSize) {
                    // The notice-type filter string is sent with every page request.
                    return ApiClient.getInstance().getApiService().getInteractNotificationList(
                            CommonNotification.getInteractNoticeTypesAsString(), page, pageSize)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).compose(ResponseTransformers.extractData()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
                }
            };
        }
        return mModel;
    }

    public void initDataList() {
        refresh();
    }
}
