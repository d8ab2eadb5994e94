/*
 * Edits a new question: the title and hashtag list live in one QuestionInfo, which is saved as
 * JSON in preferences as a draft and restored by loadQuestionDraft. Because mQuestionInfo stays
 * null until that runs, loadQuestionDraft must run before the other methods. Publishing first
 * checks the title length, then sends the tag ids joined by commas. On success it clears the
 * draft, fires the success event and posts a QuestionInfoHolder on the default EventBus. Clearing
 * writes "{}" instead of removing the key.
 */
package com.draratro.android.question.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.beldelix.collection.CollectionUtil;
import com.google.gson.Gson;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.R;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.QuestionInfo;
import com.draratro.android.question.model.QuestionInfoHolder;
import com.draratro.android.stat.Stat;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class QuestionEditViewModel extends BaseViewModel {

    public static final int QUESTION_TITLE_MIN_LENGTH = 5;
    public static final int QUESTION_TITLE_MAX_LENGTH = 50;

    public static final String QUESTION_TITLE = "question_title";
    public static final String TAG_LIST = "tag_list";
    public static final String VM_EVENT_FINISH = "vm_event_finish";
    public static final String VM_EVENT_PUBLISH_ERROR_TITLE_LENGTH = "vm_event_publish_error_title_length";
    public static final String VM_EVENT_PUBLISH_START = "vm_event_publish_start";
    public static final String VM_EVENT_PUBLISH_SUCCESS = "vm_event_publish_success";
    public static final String VM_EVENT_PUBLISH_FAILURE = "vm_event_publish_failure";
    public static final String VIEW_EVENT_CLICK_ITEM = "view_event_click_item";

    private static final String KEY_QUESTION_DRAFT = "key_question_draft";

    private Gson mGson = new Gson();

    private QuestionInfo mQuestionInfo;

    public QuestionEditViewModel(@NonNull Application application) {
        super(application);
        // Clicking a tag removes it and rebinds the list; the change is not written to preferences
        // here.
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_ITEM, (ListItemViewEventHandler<HashTagInfo>) (eventSource, index, data, extra, binding) -> {
            if (mQuestionInfo.tagList != null) {
                mQuestionInfo.tagList.remove(data);
            }
            setBindingValue(TAG_LIST, mQuestionInfo.tagList);
        });
    }

    /**
     * True only when a stored draft had a title or at least one tag.
     */
    private boolean hasDraft;

    public void loadQuestionDraft() {
        String data = PreferenceUtils.getString2(getApplication(), KEY_QUESTION_DRAFT);
        // An absent or empty stored string gives a fresh QuestionInfo. The "{}" written by
        // clearing parses to an object with no content, so hasDraft stays false and nothing is
        // bound.
        if (TextUtils.isEmpty(data)) {
            mQuestionInfo = new QuestionInfo();
        } else {
            mQuestionInfo = mGson.fromJson(data, QuestionInfo.class);
            if (hasContent()) {
                hasDraft = true;
                setBindingValue(TAG_LIST, mQuestionInfo.tagList);
                setBindingValue(QUESTION_TITLE, mQuestionInfo.title);
            }
        }
    }

    private boolean hasContent() {
        if (mQuestionInfo == null) {
            return false;
        }
        return !TextUtils.isEmpty(mQuestionInfo.title) || !CollectionUtil.isEmpty(mQuestionInfo.tagList);
    }

    public boolean hasDraft() {
        return hasDraft;
    }

    public void setExtraTagInfo(HashTagInfo info) {
        if (info == null) return;

        // Replaces any selected tags with just this one and saves the draft right away.
        if (mQuestionInfo.tagList == null) {
            mQuestionInfo.tagList = new ArrayList<>();
        } else {
            mQuestionInfo.tagList.clear();
        }

        mQuestionInfo.tagList.add(info);
        saveQuestionInfo();

        setBindingValue(TAG_LIST, mQuestionInfo.tagList);
    }

    public List<HashTagInfo> getSelectedTagList() {
        return mQuestionInfo.tagList;
    }

    public void setSelectedTagList(List<HashTagInfo> list) {
        mQuestionInfo.tagList = list;
        saveQuestionInfo();
        setBindingValue(TAG_LIST, mQuestionInfo.tagList);
    }

    public void setQuestionTitle(String title) {
        // Held only in memory; it reaches preferences through handleSaveDraft or a later tag
        // change that saves the whole object.
        mQuestionInfo.title = title;
    }

    private void saveQuestionInfo() {
        PreferenceUtils.putString(getApplication(), KEY_QUESTION_DRAFT, mGson.toJson(mQuestionInfo));
    }

    private void clearQuestionInfo() {
        PreferenceUtils.putString(getApplication(), KEY_QUESTION_DRAFT, "{}");
    }

    public void handlePublish() {
        // Length counts UTF-16 units: 4 characters triggers the "too short" hint, 51 triggers the
        // "too long" hint, and 5 to 50 passes.
        if (TextUtils.isEmpty(mQuestionInfo.title) || mQuestionInfo.title.length() < QUESTION_TITLE_MIN_LENGTH) {
            fireEvent(VM_EVENT_PUBLISH_ERROR_TITLE_LENGTH, getString(R.string.question_edit_insufficient_count_hint));
            return;
        }
        if (mQuestionInfo.title.length() > QUESTION_TITLE_MAX_LENGTH) {
            fireEvent(VM_EVENT_PUBLISH_ERROR_TITLE_LENGTH, getString(R.string.question_edit_reach_limit_count_hint));
            return;
        }
        fireEvent(VM_EVENT_PUBLISH_START);
        publishQuestion();
    }

    public void handleCancel() {
        // The stored draft is cleared only when nothing was entered; otherwise the last saved
        // draft stays as it was, and the in-memory title is not saved here.
        if (TextUtils.isEmpty(mQuestionInfo.title) && CollectionUtil.isEmpty(mQuestionInfo.tagList)) {
            clearQuestionInfo();
        }
        fireEvent(VM_EVENT_FINISH);
    }

    public void handleSaveDraft(String questionTitle) {
        mQuestionInfo.title = questionTitle;
        // The given title replaces the in-memory one, and then the draft is either saved or reset
        // to "{}" depending on whether any title or tag remains.
        if (hasContent()) {
            saveQuestionInfo();
        } else {
            clearQuestionInfo();
        }
    }

    public void publishQuestion() {
        String questionTags = "";
        if (!CollectionUtil.isEmpty(mQuestionInfo.tagList)) {
            StringBuilder sb = new StringBuilder();
            for (HashTagInfo info : mQuestionInfo.tagList) {
                sb.append(info.id).append(",");
            }
            // Drops the trailing comma, so tags with ids 3 and 7 give "3,7"; with no tags the
            // string stays empty.
            questionTags = sb.deleteCharAt(sb.length() - 1).toString();
        }
        // The request runs on the io scheduler and results arrive on the main thread; the
        // subscription is not kept.
        ApiClient.getInstance().getApiService()
                .publishQuestion(mQuestionInfo.title, 0, questionTags)
                .compose(ResponseTransformers.extractData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<QuestionInfo>) questionInfo -> {
                    AppLogger.info("question publish success");
                    Stat.customHit("qa_edit", "publish_suc")
                            .property("qe_title", questionInfo.title)
                            .put("qe_post_id", questionInfo.id)
                            .send2();
                    // The draft is cleared only on success, so a failed publish keeps it for a
                    // retry.
                    clearQuestionInfo();
                    fireEvent(VM_EVENT_PUBLISH_SUCCESS, questionInfo);
                    EventBus.getDefault().post(new QuestionInfoHolder(questionInfo));
                }, throwable -> {
                    AppLogger.error("question publish failure", throwable);
                    fireEvent(VM_EVENT_PUBLISH_FAILURE);
                });
    }
}
