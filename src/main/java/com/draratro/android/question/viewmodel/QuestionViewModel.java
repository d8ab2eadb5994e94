/*
 * Backs the question detail page: it loads a question header together with its paged answers,
 * exposes them as binding values and a labelled answer list, and handles likes, reports, shares,
 * published answers and read-time stats. The first page load merges the question request with the
 * first answer page; the question result fills the header bindings and mQuestionInfo, while only
 * the answer page flows on into the list, where label items mark the featured and newest groups.
 * Later actions such as publishing, liking, light changes and shares update mQuestionInfo and the
 * "dataList" binding in place, so several of them assume the question has loaded. Callers set the
 * question id, and optionally the jump id, before initData, and subscriptions kept in
 * mDisposableList are disposed when bindings are cleared.
 */
package com.draratro.android.question.viewmodel;

import android.app.Application;
import android.os.SystemClock;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.AppendList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.InsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.share.ShareInfoFactory;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.event.ShareEvent;
import com.weltezo.android.report.ReportService;
import com.draratro.android.article.pojo.EditDraft;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.exception.ResourceNotFoundException;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.manager.ContentLoader;
import com.draratro.android.pojo.AnswerInfo;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.QuestionInfo;
import com.draratro.android.slidelist.BaseDetailViewModel;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.stat.Stat;
import com.draratro.android.utils.DisplayTextUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuestionViewModel extends BaseDetailViewModel<AnswerInfo> implements
    PublishAnswerViewModel.Callback {

    public static final String VE_AVATAR_CLICKED = "ve_avatar_clicked";
    public static final String VME_NAV_TO_USER_PAGE = "vme_nav_to_user_page";
    public static final String VME_OPERATION_RESULT = "vme_operation_result";
    public static final String VME_PREPARE_TO_REPORT_ANSWER = "vme_prepare_to_report_answer";
    public static final String VE_ITEM_LONG_CLICK = "ve_item_long_click";

    public static final String VME_LOAD_QUESTION_SUCCEEDED = "vme_load_question_succeeded";
    public static final String VME_LOAD_ANSWERS_SUCCEEDED = "vme_load_answers_succeeded";

    public static final String VME_PUBLISH_ANSWER_FAILED = "vme_pub_answer_failed";
    public static final String VME_PUBLISH_ANSWER_SUCCEEDED = "vme_pub_answer_finished";
    public static final String VME_READY_TO_SHOW_ANSWER_SECTION = "vme_read_to_show_answer_section";

    public static final String BINDING_KEY_TAG_LIST = "k_tag_list";
    public static final String BINDING_KEY_ANSWER_COUNT = "k_answer_count";
    public static final String KEY_MALE_ANSWER_NUM = "k_male_answer_num";
    public static final String KEY_FEMALE_ANSWER_NUM = "k_female_answer_num";
    public static final String BINDING_KEY_ANSWER_HINT = "k_answer_hint";
    public static final String BINDING_KEY_AVATAR = "k_avatar";
    public static final String BINDING_KEY_USER = "k_user";
    public static final String BINDING_KEY_TITLE = "k_title";
    public static final String BINDING_KEY_QUESTION_CONTENT = "k_question_content";
    public static final String BINDING_KEY_TIME = "k_time";
    public static final String BINDING_KEY_SHARE_COUNT = "k_share_count";

    private List<Disposable> mDisposableList = new ArrayList<>();
    /**
     * Answer ids with a like request in flight; a second tap on the same answer is ignored until
     * its request finishes or fails.
     */
    private Set<Long> mPendingLikeAnswerSet = new androidx.collection.ArraySet<>();

    private ListPageModel<AnswerInfo> mAnswerInfoListPageModel;

    /**
     * Record whether the list already holds a hot label and a newest label, so later pages do not
     * add them twice; onRefreshList clears both.
     */
    private boolean mHasFeatureLabel;
    private boolean mHasNewestLabel;

    private boolean mQuestionDeleted;
    private boolean mShouldHighlightJumpInfo;

    /**
     * Set once in the constructor, so the load time reported on each refresh is measured from
     * creation of this view model, not from the latest refresh.
     */
    private long mEnterPageTs;
    /**
     * Zero until the page is first shown; a non-zero value means read timing has started.
     */
    private long mStartReadTs;

    private long mQuestionId;
    private long mJumpId;
    private QuestionInfo mQuestionInfo;

    public QuestionViewModel(Application app) {
        super(app);
        // The avatar click handler below does nothing until the question has loaded, because it
        // needs mQuestionInfo to navigate.
        mEnterPageTs = SystemClock.elapsedRealtime();

        QuestionViewModel that = this;

        bindViewEventHandler(VE_AVATAR_CLICKED, (key, data) -> {
            if (that.mQuestionInfo != null) {
                that.fireEvent(VME_NAV_TO_USER_PAGE, that.mQuestionInfo);
            }
        });

        bindListItemViewEventHandler(VE_ITEM_LONG_CLICK,
            (blockId, targetIndex, data, touchX, touchY) -> {
                that.fireEvent(VME_PREPARE_TO_REPORT_ANSWER, data);
            });
    }

    /**
     * Creates the paging model lazily and returns the same instance afterwards. Its loadPage reads
     * mQuestionId and mJumpId at each call, so changing them and refreshing loads a different
     * question.
     */
    @Override
    protected ListPageModel<AnswerInfo> model() {
        if (mAnswerInfoListPageModel == null) {
            mAnswerInfoListPageModel = new ListPageModel<AnswerInfo>() {

                @Override
                protected Observable<ListData<AnswerInfo>> loadPage(int page, int count) {

                    Observable<ListData<AnswerInfo>> loadAnswerInfoListOnlyObservable =
                        ApiClient.getInstance()
                            .getApiService().getAnswerInfoList(mQuestionId, mJumpId, page, count)
                            .subscribeOn(Schedulers.io())
                            .compose(ResponseTransformers.<ListData<AnswerInfo>>extractData());

                    // Pages after the first need only answers; this path has no main-thread
                    // observeOn of its own.
                    if (page > 1) {
                        return loadAnswerInfoListOnlyObservable;
                    }

                    // Question header request for the first page only; it fills bindings through
                    // doOnNext and marks a missing question through doOnError.
                    Observable<QuestionInfo> ob1 =
                        ApiClient.getInstance().getApiService().getQuestion(mQuestionId).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(ResponseTransformers.<QuestionInfo>extractData())
                            .doOnNext(new Consumer<QuestionInfo>() {
                                @Override
                                public void accept(QuestionInfo info) throws Exception {
                                    onQuestionLoaded(info);
                                }
                            }).doOnError(new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable e) throws Exception {
                                    onQuestionLoadFailed(e);
                                }
                            });

                    // the question header and the first answer page load together; only the answer list is passed on
                    return Observable.merge(ob1, loadAnswerInfoListOnlyObservable)
                        .filter(new Predicate<Object>() {
                            @Override
                            public boolean test(Object resp) throws Exception {
                                return isListData(resp);
                            }
                        }).flatMap((Function) new Function<Object, Observable>() {
                            @Override
                            public Observable apply(Object list) throws Exception {
                                return toObservable(list);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(new Consumer<ListData<AnswerInfo>>() {
                            @Override
                            public void accept(ListData<AnswerInfo> info) throws Exception {
                                onAnswersLoaded(page, info);
                            }
                        });
                }

                // Stores the question, builds the answer hint (base text plus a restriction suffix
                // when sexLimited is non-zero, one wording for 1 and another for any other value),
                // and publishes every header binding before firing the load-succeeded event.
                private void onQuestionLoaded(QuestionInfo questionInfo) throws Exception {
                    mQuestionInfo = questionInfo;
                    StringBuilder sb = new StringBuilder();
                    sb.append("说说你的看法");

                    int sexLimited = mQuestionInfo.sexLimited;
                    if (sexLimited != 0) {
                        sb.append("（仅限").append(sexLimited == 1 ? "男生" : "女生").append("）");
                    }

                    // An empty tag list gets a synthetic tag with id -1 at position 0, its text
                    // chosen by the asker's gender (1 or anything else), so the tag row is never
                    // empty.
                    if (questionInfo.tagList.isEmpty()) {
                        HashTagInfo hashTagInfo;
                        if (mQuestionInfo.userInfo.gender == 1) {
                            hashTagInfo = new HashTagInfo(-1, "男生问　");
                        } else {
                            hashTagInfo = new HashTagInfo(-1, "女生问　");
                        }
                        questionInfo.tagList.add(0, hashTagInfo);
                    }

                    setBindingValue(BINDING_KEY_TITLE, questionInfo.title);
                    setBindingValue(BINDING_KEY_QUESTION_CONTENT, questionInfo.title);
                    setBindingValue(BINDING_KEY_AVATAR, questionInfo.userInfo);
                    setBindingValue(BINDING_KEY_USER, questionInfo.userInfo);
                    setBindingValue(BINDING_KEY_TIME,
                        DisplayTextUtils.timeAndUser(
                            questionInfo.createTime, questionInfo.userInfo));
                    setBindingValue(BINDING_KEY_TAG_LIST, questionInfo.tagList);
                    setBindingValue(BINDING_KEY_ANSWER_HINT, sb.toString());
                    setBindingValue(BINDING_KEY_SHARE_COUNT, questionInfo.shareCount);

                    fireEvent(VME_LOAD_QUESTION_SUCCEEDED, questionInfo);
                }

                // Only ResourceNotFoundException marks the question as deleted; other errors leave
                // the flag as it was.
                private void onQuestionLoadFailed(Throwable error) throws Exception {
                    if (error instanceof ResourceNotFoundException) {
                        mQuestionDeleted = true;
                    }
                }

                private boolean isListData(Object resp) throws Exception {
                    return resp instanceof ListData;
                }

                private Observable toObservable(Object list) throws Exception {
                    return Observable.just((ListData) list);
                }

                // Acts on page 1 only. When the page header carries a total it replaces
                // answerCount, then the participant bindings are refreshed; the event reports
                // whether the page held any answers.
                private void onAnswersLoaded(int page, ListData<AnswerInfo> listData)
                    throws Exception {
                    if (page == 1) {
                        // If the answers arrive before the question, this step is skipped and the
                        // counts keep the values from the question response.
                        if (mQuestionInfo != null) {
                            mQuestionInfo.answerCount = listData.header != null ? listData.header.total : mQuestionInfo.answerCount;
                            setParticipantsInfo();
                        }

                        fireEvent(VME_LOAD_ANSWERS_SUCCEEDED,
                            listData.list != null && !listData.list.isEmpty());
                    }
                }
            };
        }

        return mAnswerInfoListPageModel;
    }

    /**
     * Pushes answer totals into bindings; for example answerCount 12 becomes the text "12"
     * followed by the answer suffix. Needs mQuestionInfo to be non-null.
     */
    private void setParticipantsInfo() {
        setBindingValue(BINDING_KEY_ANSWER_COUNT, mQuestionInfo.answerCount + "个回答");
        setBindingValue(KEY_MALE_ANSWER_NUM, mQuestionInfo.answerMaleCount);
        setBindingValue(KEY_FEMALE_ANSWER_NUM, mQuestionInfo.answerFemaleCount);
    }

    public void initData() {
        super.refresh();
    }

    public void setQuestionId(long questionId) {
        mQuestionId = questionId;
    }

    public long getQuestionId() {
        return mQuestionId;
    }

    public void setJumpId(long jumpId) {
        mJumpId = jumpId;
    }

    public long getJumpId() {
        return mJumpId;
    }

    public String getTitle() {
        return getValue(BINDING_KEY_TITLE);
    }

    public String getAnswerCountDesc() {
        return getValue(BINDING_KEY_ANSWER_COUNT);
    }

    public String getAnswerHint() {
        return getValue(BINDING_KEY_ANSWER_HINT);
    }

    public int getShareCount() {
        Integer shareCount = getValue(BINDING_KEY_SHARE_COUNT);
        return shareCount == null ? 0 : shareCount;
    }

    /**
     * Featured and lit answers count as one group. An item that is neither belongs after the
     * newest label.
     */
    private boolean canPackToFeatureGroup(AnswerInfo info) {
        return info.isFeatured == 1 || info.isLight == 1;
    }

    /**
     * Inserts group labels into a non-empty page in place. Example with no labels yet and items
     * [F, F, N, N] (F featured or lit, N neither): a hot label goes to index 0, giving [HOT, F, F,
     * N, N]; the scan from 1 finds N at index 3 and inserts a newest label there, giving [HOT, F,
     * F, NEWEST, N, N]. If the first item is N, only a newest label is put in front.
     */
    private void insertLabelItems(List<AnswerInfo> list) {
        if (!canPackToFeatureGroup(CollectionUtil.first(list))) {//精选(含亮点)
            if (!mHasNewestLabel) {
                AnswerInfo title = new AnswerInfo().setPresentType(AnswerInfo.TYPE_NEWEST_LABEL);
                list.add(0, title);
                mHasNewestLabel = true;
            }
        } else {
            if (!mHasFeatureLabel) {
                mHasFeatureLabel = true;
                AnswerInfo title = new AnswerInfo().setPresentType(AnswerInfo.TYPE_HOT_LABEL);
                list.add(0, title);
            }
            if (!mHasNewestLabel) {
                // Starts at 1 because index 0 is either the hot label just inserted or an item
                // already known to be featured or lit.
                for (int i = 1; i < list.size(); i++) {
                    AnswerInfo info = list.get(i);
                    if (!canPackToFeatureGroup(info)) {
                        mHasNewestLabel = true;
                        AnswerInfo title = new AnswerInfo().setPresentType(AnswerInfo.TYPE_NEWEST_LABEL);
                        list.add(i, title);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Once a newest label exists, later pages are appended without any labels; empty or null pages
     * are ignored entirely.
     */
    private void appendList(List<AnswerInfo> list) {
        if (!CollectionUtil.isEmpty(list)) {
            if (!mHasNewestLabel) {
                insertLabelItems(list);
            }
            setBindingValue("dataList", AppendList.create(list));
        }
    }

    @Override
    protected void onLoadMoreList(List<AnswerInfo> list) {
        appendList(list);
    }

    /**
     * Clears the label flags and the list before appending, so the refreshed first page gets its
     * labels again.
     */
    @Override
    protected void onRefreshList(List<AnswerInfo> list) {
        mHasFeatureLabel = false;
        mHasNewestLabel = false;
        setValue("dataList", new ArrayList<AnswerInfo>());
        appendList(list);

        long loadedTime = SystemClock.elapsedRealtime() - mEnterPageTs;
        Stat.performHit("qa_detail", "load_page")
            .put("qe_post_id", this.getQuestionId())
            .put("qe_ts", loadedTime)
            .send2();
    }

    /**
     * Returns the index where a newly published answer should go. With a newest label present it
     * is the position right after the first item whose presentType is 2, or the list end if none
     * has it. Otherwise a newest label is appended at the end and the index just after it is
     * returned; for example, a 4-item list grows to 5 and 5 is returned.
     */
    private int prepareInsertNewAnswer() {
        List<AnswerInfo> dataList = getValue("dataList");
        if (dataList == null) {
            setValue("dataList", new ArrayList<AnswerInfo>());
            dataList = getValue("dataList");
        }
        if (mHasNewestLabel) {
            for (int i = 0; i < dataList.size(); i++) {
                AnswerInfo info = dataList.get(i);
                if (info.presentType == 2) {
                    return i + 1;
                }
            }
        } else {
            mHasNewestLabel = true;
            dataList.add(new AnswerInfo().setPresentType(AnswerInfo.TYPE_NEWEST_LABEL));
        }
        return dataList.size();
    }

    @Override
    public void onPublishAnswerSucceeded(AnswerInfo info) {
        EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync("question", mQuestionId);
        Stat.customHit("qa_detail", "comment_suc")
            .put("qe_post_id", mQuestionId).put("qe_type", 9)
            .send2();

        int addIndex = prepareInsertNewAnswer();
        setBindingValue("dataList", InsertSingle.create(addIndex, info));

        mQuestionInfo.answerCount++;

        User user = UserManager.getInstance().getUser();
        if (user.gender == 2) {
            mQuestionInfo.answerFemaleCount++;
        } else {
            mQuestionInfo.answerMaleCount++;
        }

        // The distinct answerer count only grows when this avatar URL is not already listed, so
        // repeat answers from the same avatar are counted once.
        if (!mQuestionInfo.answerUserAvatarList.contains(info.userInfo.avatarUrl)) {
            mQuestionInfo.answerUserAvatarList.add(info.userInfo.avatarUrl);
            mQuestionInfo.answerUserCount++;
        }

        setParticipantsInfo();
        fireEvent(VME_PUBLISH_ANSWER_SUCCEEDED, addIndex);
        fireEvent(VME_READY_TO_SHOW_ANSWER_SECTION, true);
    }

    public void setShouldHighlightJumpInfo(boolean val) {
        mShouldHighlightJumpInfo = val;
    }

    public boolean shouldHighlightJumpInfo() {
        return mShouldHighlightJumpInfo;
    }

    public QuestionInfo getQuestionInfo() {
        return mQuestionInfo;
    }

    public boolean isQuestionDeleted() {
        return mQuestionDeleted;
    }

    @Override
    public void onPublishAnswerFailed(String draft, String reason) {
        fireEvent(VME_PUBLISH_ANSWER_FAILED, reason);
        EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync("question", mQuestionId, draft);
    }

    /**
     * Ignores the call if a request for this answer is pending or if like already matches the
     * current state. Otherwise it flips isLiked at once and sends +1 or -1. Example: isLiked 0,
     * likeNum 5, like true: isLiked becomes 1 immediately; on success likeNum becomes 6; on
     * failure isLiked returns to 0 and likeNum stays 5.
     */
    public void likeAnswer(final boolean like, final AnswerInfo info, final int index) {
        if (mPendingLikeAnswerSet.contains(info.id)) {
            return;
        }

        boolean originLiked = info.isLiked == 1;
        if (like == originLiked) {
            return;
        }

        mPendingLikeAnswerSet.add(info.id);

        Stat.controlHit("qa_detail", "qa_detail_comment_like")
            .put("qe_post_id", info.id)
            .put("qe_type", 10)
            .send2();
        info.isLiked = like ? 1 : 0;

        mDisposableList.add(
            ApiClient.getInstance().getApiService().likeAnswer(info.id, like ? 1 : -1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response resp) throws Exception {
                        // likeNum changes only here, after the server accepts; both outcomes push
                        // the item at index to the list and release the pending id.
                        info.isLiked = like ? 1 : 0;
                        info.likeNum += like ? 1 : -1;
                        setBindingValue("dataList", UpdateSingle.createValueAt(index, info));
                        mPendingLikeAnswerSet.remove(info.id);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        info.isLiked = like ? 0 : 1;
                        setBindingValue("dataList",
                            UpdateSingle.createValueAt(index, info));
                        mPendingLikeAnswerSet.remove(info.id);
                    }
                })
        );
    }

    /**
     * Question reports use biz type 9 and answer reports 10, both sent through report.
     */
    public void reportQuestion(String reason) {
        Stat.controlHit("qa_detail", "post_report")
            .put("qe_post_id", mQuestionId).put("qe_type", 9)
            .send2();
        report(9, mQuestionId, reason);
    }

    public void reportAnswer(long answerId, String reason) {
        Stat.controlHit("qa_detail", "post_report_comment")
            .put("qe_post_id", mQuestionId)
            .put("qe_comment_id", answerId).put("qe_type", 9)
            .send2();
        report(10, answerId, reason);
    }

    /**
     * Restarts the read timer only if reading had already begun, so an unshown page never starts
     * timing here.
     */
    public void resetStartTsWhenBringToTop() {
        if (mStartReadTs > 0) {
            mStartReadTs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Reports the time since the last timer start, but only once the timer has started and a
     * question with a positive id is loaded; the content footprint is recorded in every case.
     */
    public void statQuestionReadEndAndRecordFootprint() {
        if (mStartReadTs > 0 && mQuestionInfo != null && mQuestionInfo.id > 0) {
            long readTime =
                SystemClock.elapsedRealtime() - mStartReadTs;
            ContentStat.readEnd(
                ContentItem.createContentItem(mQuestionInfo),
                "qa_detail",
                readTime,
                0);
        }
        ContentLoader.getInstance().loadContent(
            9, mQuestionId, 0, 0);
    }

    /**
     * Subscriptions are kept so onClearBindings can dispose them; either outcome is reported to
     * the view through VME_OPERATION_RESULT.
     */
    private void report(int bizType, long bizId, String reason) {
        QuestionViewModel that = this;
        mDisposableList.add(
            new ReportService()
                .buildReportRequest(bizId, bizType, reason)
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        that.fireEvent(VME_OPERATION_RESULT, "举报成功");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        that.fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试");
                    }
                })
        );
    }

    public boolean isMyQuestion() {
        return mQuestionInfo != null
            && mQuestionInfo.userInfo.userId == UserManager.getInstance().getUserId();
    }

    public long questionUserId() {
        return mQuestionInfo != null ? mQuestionInfo.userInfo.userId : 0L;
    }

    /**
     * Returns false only when the user and question are both known, the question is restricted,
     * and the user's gender differs from sexLimited; for example sexLimited 2 with gender 1 gives
     * false. A missing user or question allows answering.
     */
    public boolean canIAnswerQuestion() {
        User user = UserManager.getInstance().getUser();// 防呆，空判断
        if (user != null && mQuestionInfo != null && mQuestionInfo.sexLimited != 0
            && user.gender != mQuestionInfo.sexLimited) {
            return false;
        }
        return true;
    }

    /**
     * Copies comment, like and light state from an answer edited elsewhere into the matching list
     * item. Example: list [A lit, B], source B with isLight 1: A is remembered as the lit item, B
     * matches with a differing light state, the scan stops, B is lit, lightAnswerId becomes B's
     * id, and A is unlit.
     */
    public void applyInteractionStatus(AnswerInfo source) {
        if (source == null) {
            return;
        }
        List<AnswerInfo> datas = getValue("dataList");
        if (datas == null) {
            return;
        }
        AnswerInfo modifyInfo = null;
        AnswerInfo lightInfo = null;
        int modifyIndex = -1;
        int lightIndex = -1;
        for (int i = 0; i < datas.size(); i++) {
            AnswerInfo item = datas.get(i);
            if (item.id == source.id) {
                modifyIndex = i;
                modifyInfo = item;
                // When the light state did not change, no other lit item needs clearing, so the
                // scan can stop here.
                if (item.isLight == source.isLight) {
                    break;
                }
            } else if (item.isLight == 1) {
                lightIndex = i;
                lightInfo = item;
            }
            if (modifyInfo != null && lightInfo != null) {
                break;
            }
        }
        boolean needNotifyLight = false;
        if (modifyInfo != null && modifyIndex >= 0) {
            modifyInfo.commentNum = source.commentNum;
            modifyInfo.likeNum = source.likeNum;
            modifyInfo.isLiked = source.isLiked;
            needNotifyLight = modifyInfo.isLight != source.isLight;
            modifyInfo.isLight = source.isLight;
            setValue("dataList", UpdateSingle.createValueAt(modifyIndex, modifyInfo));
            if (modifyInfo.isLight == 1) {
                getQuestionInfo().lightAnswerId = modifyInfo.id;
            } else {
                getQuestionInfo().lightAnswerId = 0;
            }
        }
        // Whenever the matched item's light state changed, the other lit item found during the
        // scan is switched off.
        if (needNotifyLight && lightInfo != null && lightIndex >= 0) {
            lightInfo.isLight = 0;
            setValue("dataList", UpdateSingle.createValueAt(lightIndex, lightInfo));
        }
    }

    /**
     * Returns an empty string when the user or question is unknown or when sexLimited is neither 1
     * nor 2.
     */
    public String getRestrictionToastText() {
        User user = UserManager.getInstance().getUser();// 防呆，空判断
        if (user != null && mQuestionInfo != null) {
            if (mQuestionInfo.sexLimited == 1) {
                return "此问题仅限男生回答";
            } else if (mQuestionInfo.sexLimited == 2) {
                return "此问题仅限女生回答";
            }
        }
        return "";
    }

    public boolean isQuestionLoaded() {
        return mQuestionInfo != null;
    }

    public int getQuestionSexLimited() {
        return mQuestionInfo != null ? mQuestionInfo.sexLimited : 0;
    }

    public ShareInfo createQuestionShareInfo() {
        if (mQuestionInfo != null) {
            // Item 0 of the answer list supplies the share excerpt when present; otherwise null
            // content is passed.
            AnswerInfo answerInfo = getData(0);
            String likestContent = answerInfo != null ? answerInfo.content : null;
            return ShareInfoFactory.fromQuestion(mQuestionInfo, likestContent);
        } else {
            return null;
        }
    }

    public void statShareClick() {
        Stat.controlHit("qa_detail", "qa_detail_qa_share")
            .put("qe_post_id", mQuestionInfo.id).put("qe_type", 9)
            .send2();
    }

    public void statAnswerInputBoxClick() {
        Stat.controlHit("qa_detail", "qa_detail_qa_comment")
            .put("qe_post_id", mQuestionInfo.id).put("qe_type", 9)
            .send2();
    }

    /**
     * Disposes every like and report subscription recorded in mDisposableList, so their callbacks
     * do not touch bindings after clearing.
     */
    @Override
    protected void onClearBindings() {
        EventBus.getDefault().unregister(this);
        for (Disposable disposable : mDisposableList) {
            disposable.dispose();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareSucceeded(ShareEvent event) {
        if (event.result == 1) {
            if (event.bizType == 9
                && mQuestionInfo != null && event.bizId == mQuestionId) {
                mQuestionInfo.shareCount++;
                setBindingValue(BINDING_KEY_SHARE_COUNT, mQuestionInfo.shareCount);
            }
        }
    }

    /**
     * The first show starts read timing; later shows restart it, so hidden time between a hide and
     * the next show is not counted.
     */
    public void onPageShow() {
        if (mStartReadTs == 0) {
            mStartReadTs = SystemClock.elapsedRealtime();
        } else {
            resetStartTsWhenBringToTop();
        }
    }

    public void onPageHide() {
        statQuestionReadEndAndRecordFootprint();
    }

    @Override
    public void onPageSelected(ContentItem contentItem) {
        if (mQuestionId != contentItem.postId()) {
            mQuestionId = contentItem.postId();
            initData();
        }
    }

    @Override
    public void onPageUnselected() {
        // ignored
    }

    /**
     * Source-retention annotation holding the constants PENDING, SUCCEEDED and FAILED; it leaves
     * nothing in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoadAnswerInfoListState {

        int PENDING = 1;

        int SUCCEEDED = 2;

        int FAILED = 3;
    }
}
