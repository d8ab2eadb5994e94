/*
 * Loads pages of vote items from the vote list endpoint, taking the query text from the base model
 * on each load. A text other than vote_list shrinks the page to 5, while a null text or vote_list
 * keeps the requested size. A static page counter, shared by every loader, is sent with each
 * request and increased after each delivered page.
 */
package com.draratro.android.module.vote.model;

import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.slidelist.TextPageModel;

import io.reactivex.Observable;

public class VoteListLoader extends TextPageModel<VoteContentItem> {
    public VoteListLoader() {
        primary = "vote_list";
    }

    protected int resolvePageSize(String text, int articlePageSize) {
        String vote_list = "vote_list";
        // Case-insensitive, so VOTE_LIST keeps the requested size; for example, text "hot" with a
        // size of 20 requests 5.
        if(text != null && !text.equalsIgnoreCase(vote_list)) {
            return 5;
        }
        return articlePageSize;
    }

    @Override
    protected Observable<ListData<VoteContentItem>> loadPage(int page, int pageSize) {
        String text = consumeText();
        int actualPageSize = resolvePageSize(text, pageSize);
        return ApiClient.getInstance()
                .getApiService()
                .getVoteList(page, actualPageSize, VoteListLoader.pageIndex, text)
                .compose(
                        ResponseTransformers.extractData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(voteList -> VoteListLoader.pageIndex++);
    }

    /**
     * Static and not reset by the constructor, so it keeps counting delivered pages across all
     * loader instances.
     */
    protected static int pageIndex;
}
