/*
 * Loads a user's history as a paged list through a lazily built ListPageModel that calls the
 * history API with the current mUserId. setUserId must be called before the first page loads,
 * because loadPage reads the field only when each request is made.
 */
package com.draratro.android.module.user.viewmodel;

import android.app.Application;

import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.ContentItem;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class UserHistoryListViewModel extends ArticleListViewModel {

    private ListPageModel<ContentItem> mModel;

    private long mUserId;

    private String mPageName;

    public UserHistoryListViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<ContentItem> model() {
        if (mModel == null) {
            // Built on the first call and kept, so later pages reuse the same model. Each loadPage
            // call reads mUserId at that moment.
            mModel = new ListPageModel<ContentItem>() {
                @Override
                protected Observable<ListData<ContentItem>> loadPage(int page, int pageSize) {
                    // extractData unwraps the response into ListData, and subscribeOn runs the
                    // request on the io scheduler.
                    return ApiClient.getInstance()
                                    .getApiService()
                                    .getUserHistoryList(
                                        mUserId,
                                        page,
                                        pageSize)
                                    .compose(ResponseTransformers.extractData())
                                    .subscribeOn(Schedulers.io());
                }
            };
        }
        return mModel;
    }

    public void setUserId(long userId) {
        mUserId = userId;
    }

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    @Override
    public String pageName() {
        return "user_history";
    }
}
