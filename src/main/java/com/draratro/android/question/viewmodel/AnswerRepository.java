/*
 * Sends a new answer for a question to the server and hands back the answer data as an RxJava
 * Observable.
 */
package com.draratro.android.question.viewmodel;

import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.pojo.AnswerInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class AnswerRepository {

    public Observable<AnswerInfo> publishAnswer2(int questionID, String content) {
        // The request runs on the io scheduler. ResponseTransformers.extractData turns the
        // response into AnswerInfo, and subscribers receive it on the Android main thread.
        return ApiClient.getInstance().getApiService().publishAnswer(questionID, content)
                .subscribeOn(Schedulers.io())
                .compose(ResponseTransformers.extractData())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
