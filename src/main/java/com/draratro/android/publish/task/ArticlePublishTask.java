/*
 * Posts an article draft to the server as a single request and returns the reply as an Observable.
 * execute first joins the draft's tag ids into one string, then chooses the text or audio endpoint
 * from bizType and casts the draft to match that endpoint. cancel and getTaskId do no work here.
 */
package com.draratro.android.publish.task;

import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.edit.pojo.ArticleDraftInfo;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ArticlePublishTask implements IPublishTask {

    private BaseArticleDraftInfo draftInfo;

    public ArticlePublishTask(BaseArticleDraftInfo draftInfo) {
        this.draftInfo = draftInfo;
    }

    @Override
    public Observable<Response<BaseArticleInfo>> execute() {
        // 拼接标签id，以逗号分隔
        String tagIds = "";
        // Each id is followed by a comma, and the last comma is then removed, e.g. ids 3 and 5
        // give "3,5". With a null or empty tag list, tagIds stays empty.
        if (draftInfo.data.tags != null && !draftInfo.data.tags.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (HashTagInfo hashTagInfo : draftInfo.data.tags) {
                sb.append(hashTagInfo.id).append(",");
            }
            tagIds = sb.deleteCharAt(sb.length() - 1).toString();
        }

        Observable observable;
        // bizType 7 selects the text endpoint with the draft cast to ArticleDraftInfo; any other
        // value casts to AudioArticleDraftInfo, so a draft of a different class throws
        // ClassCastException here.
        if (draftInfo.bizType == 7) {
            ArticleDraftInfo data = (ArticleDraftInfo) draftInfo;
            observable = ApiClient.getInstance().getApiService().publishArticle(
                    data.data.title,
                    data.data.content,
                    tagIds,
                    data.data.isAnonymous
            );
        } else {
            AudioArticleDraftInfo data = (AudioArticleDraftInfo) draftInfo;
            // The audio endpoint also takes the audio url, size, duration and cover url, which the
            // draft must already hold.
            observable = ApiClient.getInstance().getApiService().publishAudioArticle(
                    data.data.title,
                    data.data.audioUrl,
                    data.data.audioSize,
                    data.data.audioDuration,
                    tagIds,
                    data.data.coverUrl,
                    data.data.isAnonymous
            );
        }
        // The request runs on the io scheduler, and its result is delivered on the main thread. A
        // reply that is not a success fails the task.
        return observable.compose(ResponseTransformers.checkResponse()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void cancel() {

    }

    @Override
    public String getTaskId() {
        return null;
    }
}
