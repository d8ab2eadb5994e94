/*
 * Drives the answer composer: the target id and text come from bindings, the character count is
 * recomputed on each text change, and publish sends the answer and reports the outcome through
 * Callback. A static map keyed by target id keeps unsent text across view model instances. Text is
 * stored there when bindings clear without a publish or when publishing fails, removed on success,
 * and restored into the content binding when a new instance starts for the same target.
 */
package com.draratro.android.question.viewmodel;

import android.app.Application;
import android.util.ArrayMap;

import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.AnswerInfo;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PublishAnswerViewModel extends BaseViewModel {
    public static final String VE_TEXT_CHANGED = "ve_text_changed";
    public static final String KEY_TARGET_ID = "k_question_id";
    public static final String KEY_CONTENT = "k_answer_content";
    public static final String KEY_CHARACTER_COUNT = "k_char_count";

    private List<Disposable> mDisposableList = new ArrayList<>();
    private long mTargetId;

    /**
     * Static, so cached text outlives this instance; each target id holds at most one cached
     * string.
     */
    private static Map<Long, String> sCachedTargetIdMap = new ArrayMap<>();

    private Callback mCallback;

    public PublishAnswerViewModel(Application application) {
        super(application);
        // 读取目标 id，并恢复该目标缓存的内容
        postSafe(() -> {
            // Runs deferred through postSafe; KEY_TARGET_ID must hold a Long by then, or the
            // unboxing cast fails.
            mTargetId = (long) getBindingValue(KEY_TARGET_ID);
            String cachedContent = sCachedTargetIdMap.get(mTargetId);
            if (cachedContent != null) {
                setBindingValue(KEY_CONTENT, cachedContent);
            }
        });

        // Shows the current length against 500, for example 12 characters gives "12/500"; nothing
        // here enforces the limit.
        bindViewEventHandler(VE_TEXT_CHANGED, (ViewEventHandler<CharSequence>) (data, view) -> setBindingValue(KEY_CHARACTER_COUNT, data.length() + "/500"));
    }

    public void publish(String answer) {
        // Set before the request so onClearBindings skips caching; on failure, the error handler
        // caches the text itself.
        mPublishFired = true;
        // The target id is narrowed to int for the request.
        mDisposableList.add(new AnswerRepository().publishAnswer2((int) mTargetId, answer).subscribe((Consumer<AnswerInfo>) info -> {
            sCachedTargetIdMap.remove(mTargetId);
            if (mCallback != null) {
                mCallback.onPublishAnswerSucceeded(info);
            }
            AppLogger.info("published new answer!");
            // Each outcome disposes every tracked subscription, deferred through postSafe.
            dispose();
        }, ex -> {
            sCachedTargetIdMap.put(mTargetId, answer);
            if (mCallback != null) {
                mCallback.onPublishAnswerFailed(answer, ex.getMessage());
            }
            dispose();
        }));
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    protected void dispose() {
        postSafe(() -> {
            for (Disposable disposable : mDisposableList) {
                disposable.dispose();
            }
        });
    }

    @Override
    protected void onClearBindings() {
        super.onClearBindings();
        // Caches only when no publish was started and the target id is positive; KEY_CONTENT must
        // be non-null for toString.
        if (!mPublishFired && mTargetId > 0) {
            sCachedTargetIdMap.put(mTargetId, getBindingValue(KEY_CONTENT).toString());
        }
    }

    private boolean mPublishFired;

    public interface Callback {
        void onPublishAnswerSucceeded(AnswerInfo info);

        void onPublishAnswerFailed(String answer, String msg);
    }
}
