/*
 * Sends a comment or reply for a target and reports the outcome to a registered Callback, and also
 * tracks the typed text's length for display. The caller sets the PublishCommentData that
 * describes the target and reply before calling publishComment. publishComment writes the text and
 * emotion into that object, picks one of two API calls by the biz type, and runs the call on an IO
 * thread with results on the main thread. Each request's Disposable is kept in a list that is
 * swept after every success or failure.
 */
package com.draratro.android.article.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.pojo.EmotionInfo;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublishCommentViewModel extends BaseViewModel {
    public static final  String              VE_TEXT_CHANGED         = "ve_text_changed";
    public static final  String              BINDING_KEY_CHARACTER_COUNT = "k_char_count";
    /**
     * Holds one Disposable per publishComment call; entries leave the list only in the sweep done
     * by dispose.
     */
    private              List<Disposable>    mDisposableList         = new ArrayList<>();
    /**
     * Chooses the endpoint: 11 sends to publishVoteComment, and any other value, including the
     * default 0, sends to publishComment.
     */
    private              int                 mBizType;
    private              Callback            mCallback;
    private              PublishCommentData  mPublishCommentData;

    public static class PublishCommentData {
        public int         targetType;       // 目标类型
        public long        postId;           // 目标ID
        public long        replyCommentId;   // 所回复的评论/回复的ID，-1 时按 0 提交
        public String      replyToName;      // 所回复的评论/回复的作者的名字
        public String      content;          // 评论文本
        public EmotionInfo emotion;          // 评论附带的表情
        public int         sourceType;       // 评论发起的来源场景
        public Comment     replyComment;     // 所回复的评论

        public PublishCommentData(int targetType, long postId, long replyCommentId, String replyToName ,  int sourceType,Comment replyComment) {
            // The -1 defaults are set first and then overwritten here by the arguments; in the
            // shorter constructors they survive for the fields not passed in.
            this.replyCommentId = -1;
            this.sourceType = -1;
            this.targetType = targetType;
            this.replyCommentId = replyCommentId;
            this.postId = postId;
            this.replyToName = replyToName;
            this.sourceType = sourceType;
            this.replyComment = replyComment;
        }

        /**
         * Leaves postId at 0 and sourceType at -1.
         */
        public PublishCommentData(int targetType, long replyCommentId, String replyToName) {
            this.replyCommentId = -1;
            this.sourceType = -1;
            this.targetType = targetType;
            this.replyCommentId = replyCommentId;
            this.replyToName = replyToName;
        }

        /**
         * Leaves replyCommentId and sourceType at -1, so a comment built this way is submitted
         * with a reply id of 0.
         */
        public PublishCommentData(int targetType, long postId) {
            this.replyCommentId = -1;
            this.sourceType = -1;
            this.targetType = targetType;
            this.postId = postId;
        }
    }

    public PublishCommentViewModel(Application application) {
        super(application);
        bindViewEventHandler(VE_TEXT_CHANGED, (ViewEventHandler<CharSequence>) (data, sender) -> {
            // Shows the current length against 500; for example, a 12-character text binds
            // "12/500".
            setBindingValue(BINDING_KEY_CHARACTER_COUNT, data.length() + "/500");
        });
    }

    public void setBizType(int bizType) {
        mBizType = bizType;
    }

    public void publishComment(String text, EmotionInfo emotionInfo) {
        // Without data from setPublishCommentData, no request is sent and the failure callback
        // receives null.
        if (mPublishCommentData == null) {
            if (mCallback != null) {
                mCallback.onPublishCommentFailed(null);
            }
            return;
        }
        AppLogger.log("publishing new comment...");
        // the failure callback reports the data this request was sent with
        final PublishCommentData publishCommentData = mPublishCommentData;
        // The text and emotion are written into the object the caller supplied. An emotion is only
        // replaced when one is passed, so a previous emotion stays attached when emotionInfo is
        // null, while the request then carries a null emotion URL.
        mPublishCommentData.content = text;
        String emotionUrl = null;
        if (emotionInfo != null) {
            emotionUrl = emotionInfo.imgUrl;
            mPublishCommentData.emotion = emotionInfo;
        }
        // Both branches pass the same arguments and map a replyCommentId of -1 to 0; only the
        // endpoint differs.
        if (mBizType == 11) {
            mDisposableList.add(ApiClient.getInstance().getApiService().publishVoteComment(mPublishCommentData.targetType,
                    mPublishCommentData.postId, mPublishCommentData.content, emotionUrl,
                    mPublishCommentData.replyCommentId != -1 ? mPublishCommentData.replyCommentId : 0)
                    .subscribeOn(Schedulers.io()).compose(ResponseTransformers.extractData())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Comment>) comment -> {
                                // mCallback is read when the result arrives on the main thread, so
                                // whichever callback is set at that moment is the one told.
                                if (mCallback != null) {
                                    // Reports the snapshot taken when the request was sent.
                                    mCallback.onPublishCommentSucceeded(publishCommentData, comment);
                                }
                                AppLogger.log("published new comment!");
                                dispose();
                            },
                            error -> {
                                if (mCallback != null) {
                                    mCallback.onPublishCommentFailed(publishCommentData);
                                }
                                dispose();
                            }));
        } else {
            mDisposableList.add(ApiClient.getInstance().getApiService().publishComment(mPublishCommentData.targetType,
                    mPublishCommentData.postId, mPublishCommentData.content, emotionUrl,
                    mPublishCommentData.replyCommentId != -1 ? mPublishCommentData.replyCommentId : 0)
                    .subscribeOn(Schedulers.io()).compose(ResponseTransformers.extractData())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Comment>) comment -> {
                                if (mCallback != null) {
                                    mCallback.onPublishCommentSucceeded(publishCommentData, comment);
                                }
                                AppLogger.log("published new comment!");
                                dispose();
                            },
                            error -> {
                                if (mCallback != null) {
                                    mCallback.onPublishCommentFailed(publishCommentData);
                                }
                                dispose();
                            }));
        }
    }

    public void setPublishCommentData(PublishCommentData editCommentData) {
        // Must be called before publishComment; the object is kept by reference and is modified by
        // each publish.
        mPublishCommentData = editCommentData;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Through postSafe, releases the finished requests in mDisposableList; any other publish
     * still in flight is left running.
     */
    private void dispose() {
        postSafe(() -> {
            for (Iterator<Disposable> iterator = mDisposableList.iterator(); iterator.hasNext(); ) {
                Disposable disposable = iterator.next();
                // Only entries that report isDisposed are removed; one still reporting false stays
                // until a later sweep.
                if (disposable.isDisposed()) {
                    disposable.dispose();
                    iterator.remove();
                }
            }
        });
    }

    /**
     * Both methods are called on the main thread; onPublishCommentFailed gets null when
     * publishComment ran with no data set.
     */
    public interface Callback {
        void onPublishCommentSucceeded(PublishCommentData data, Comment comment);
        void onPublishCommentFailed(PublishCommentData data);

    }
}
