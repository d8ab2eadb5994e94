/*
 * Fetches the emotion categories from the API as soon as the view model is built and keeps the
 * latest result in a field. It then fires one of three events to say whether the list loaded, came
 * back empty or failed. Listeners react to the event and read the list through
 * getEmotionCategoryInfoList, and refresh repeats the same request. Every request is tracked in
 * one CompositeDisposable that is cleared with the view model.
 */
package com.draratro.android.article.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.article.pojo.EmotionCategoryInfo;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class EmotionCategoryViewModel extends BaseViewModel {
    public static final String VME_EMOTION_CATEGORY_LOADED = "vme_emotion_category_loaded";
    public static final String VME_EMOTION_CATEGORY_EMPTY = "vme_emotion_category_empty";
    public static final String VME_EMOTION_CATEGORY_ERROR = "vme_emotion_category_error";

    private List<EmotionCategoryInfo> mEmotionCategoryInfoList;

    /**
     * Collects the subscription of every fetch, including those started by refresh, so onCleared
     * can stop any still running.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public EmotionCategoryViewModel(@NonNull Application application) {
        super(application);
        getEmotionCategoryInfo();
    }

    private void getEmotionCategoryInfo() {
        mDisposables.add(ApiClient.getInstance()
                .getApiService()
                .getEmotionCategoryInfo()
                .compose(ResponseTransformers.extractData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<EmotionCategoryInfo>>() {
                    @Override
                    public void accept(List<EmotionCategoryInfo> emotionCategoryInfos) throws Exception {
                        // The list is stored before the event fires, so a listener that calls the
                        // getter sees the new value.
                        mEmotionCategoryInfoList = emotionCategoryInfos;
                        if (CollectionUtil.isEmpty(emotionCategoryInfos)) {
                            fireEvent(VME_EMOTION_CATEGORY_EMPTY);
                        } else {
                            fireEvent(VME_EMOTION_CATEGORY_LOADED);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the previous list is dropped, so the getter returns null
                        // after the error event.
                        mEmotionCategoryInfoList = null;
                        fireEvent(VME_EMOTION_CATEGORY_ERROR);
                    }
                }));

    }

    public List<EmotionCategoryInfo> getEmotionCategoryInfoList() {
        return mEmotionCategoryInfoList;
    }

    public void refresh() {
        getEmotionCategoryInfo();
    }

    @Override
    public void onCleared() {
        // clear disposes pending requests so no callback fires after the view model is gone.
        mDisposables.clear();
        super.onCleared();
    }
}
