/*
 * Loads pages of questions for the QA list and fetches a popup banner ad. Each page request sends
 * the page number and page size, a static running counter, and any text taken from consumeText. A
 * non-null text other than "qa_list" cuts the size to 5. Requests run on the IO scheduler and
 * deliver on the main thread. onPageData then gives each item a random color theme based on its
 * author's gender.
 */
package com.draratro.android.qa;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.polo.AD;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.slidelist.TextPageModel;

import io.reactivex.Observable;

public class QAListPresenter extends TextPageModel<QuestionContentItem> {
    /**
     * Being static, the counter is shared by every presenter instance and outlives them. It grows
     * by one for each page response delivered.
     */
    protected static int requestPage;

    public QAListPresenter() {
        this.primary = "qa_list";
    }

    protected int resolvePageSize(String text, int pageSize) {
        // The comparison ignores case: "QA_LIST" and null keep pageSize, while "abc" gives 5.
        return text != null && !text.equalsIgnoreCase("qa_list") ? 5 : pageSize;
    }

    @Override
    protected Observable<ListData<QuestionContentItem>> loadPage(final int page, final int pageSize) {
        String text = consumeText();
        int requestPageSize = resolvePageSize(text, pageSize);
        Observable<ListData<QuestionContentItem>> listNextQA = ApiClient.getInstance()
                .getApiService()
                .getQAList(page, requestPageSize, requestPage, text)
                .compose(ResponseTransformers.extractData());

        return listNextQA.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(listDataTemplate -> {
            requestPage++;
        });
    }

    @Override
    protected void onPageData(ListData<QuestionContentItem> data) {
        super.onPageData(data);
        // random a theme for all items
        if (data != null && !CollectionUtil.isEmpty(data.list)) {
            for (QuestionContentItem item : data.list) {
                item.mMainColorTheme = CardGradient.randomThemeIdForGender(item.userInfo.gender);
            }
        }
    }


    public Observable<AD> fetchBannerAd() {
        return ApiClient.getInstance()
                .getApiService()
                .getBannerAD("qa_popup")
                .compose(ResponseTransformers.extractData())
                .map(ads -> {
                    AD ad = CollectionUtil.getFirst(ads);
                    // An empty or missing first ad becomes an empty AD rather than null, since
                    // RxJava 2 operators cannot emit null.
                    return ad == null ? AD.newEmptyAd() : ad;
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }
}
