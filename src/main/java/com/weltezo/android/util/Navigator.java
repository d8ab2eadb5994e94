/*
 * Builds the intents that open the app's screens and starts them, mostly through
 * startActivitySafe, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity. Data
 * reaches a screen either as intent extras or through a shared holder. The question and vote
 * openers put a page model into PageCache and pass only its key, and the shuoshuo openers hand
 * their list to a static setter on the fragment. Article openers call ArticleWebViewManager before
 * building the intent and may defer the start on the main handler.
 */
package com.weltezo.android.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.view.ChatActivity;
import com.weltezo.android.module.other.view.AboutActivity;
import com.weltezo.android.module.other.view.EditUserInfoActivity;
import com.weltezo.android.module.other.view.FeedbackActivity;
import com.weltezo.android.module.other.view.SettingActivity;
import com.weltezo.android.module.other.view.UpdateUserMultiTextActivity;
import com.weltezo.android.module.other.view.UpdateUserSingleTextActivity;
import com.weltezo.android.module.user.view.LoginActivity;
import com.weltezo.android.module.user.view.PreviewActivity;
import com.weltezo.android.module.user.view.QuickLoginHelper;
import com.weltezo.android.module.user.view.UserActivity;
import com.weltezo.android.notification.DialogFragmentActivity;
import com.weltezo.android.notification.NotificationAuthDialogFragment;
import com.weltezo.android.notification.PublishArticleSuccessAlertDialogFragment;
import com.weltezo.android.polo.ActivityHashTagInfo;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.hashtag.ShuoshuoDetailActivity;
import com.weltezo.android.shuoshuo.ShuoshuoDetailListFragment;
import com.draratro.android.MainActivity;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.view.ArticleActivity;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.audio.view.AudioDetailActivity;
import com.draratro.android.edit.view.ArticleEditActivity;
import com.draratro.android.edit.view.AudioArticleActivity;
import com.draratro.android.follow.userlist.UserListActivity;
import com.draratro.android.module.category.TagDetailActivity;
import com.draratro.android.module.category.TagListActivity;
import com.draratro.android.module.vote.model.VoteListLoader;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.module.vote.view.VoteDetailFragment;
import com.draratro.android.module.vote.view.VoteEditActivity;
import com.draratro.android.notification.view.NotificationListActivity;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.qa.QAListPresenter;
import com.draratro.android.question.view.QuestionEditActivity;
import com.draratro.android.question.view.QuestionFragment;
import com.draratro.android.slidelist.SingleItemPageModel;
import com.draratro.android.slidelist.DetailListActivity;
import com.draratro.android.slidelist.PageCache;
import com.draratro.android.web.BrowserActivity;
import com.melbelio.easylib.functions.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Navigator {
    public static void openMain(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        startActivitySafe(context, intent);
    }

    /**
     * Starts MainActivity as the root of a new task, and the existing task is cleared first.
     * setFlags replaces any earlier flags, and startActivitySafe then only adds NEW_TASK again.
     * The tab goes under target_tab, and extra_for_logging_out is always true here.
     */
    public static void openMainWithTab(Context context, String tab) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("target_tab", tab);
        intent.putExtra("extra_for_logging_out", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivitySafe(context, intent);
    }

    /**
     * A null activity is ignored, so callers need not check whether they still hold the screen.
     */
    public static void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.finish();
    }

    /**
     * The plain login page is wrapped in an Action. When QuickLoginHelper reports that cellular
     * auth is usable, the quick-login path is handed that opener along with the context; otherwise
     * the plain page opens at once.
     */
    public static void startLoginFlow(Context context) {
        Action openLoginLambda = () -> openLoginPage(context);
        if (QuickLoginHelper.getInstance().canUseCellularAuth()) {
            QuickLoginHelper.getInstance().openQuickLogin(context, openLoginLambda);
        } else {
            openLoginLambda.run();
        }
    }

    /**
     * setFlags leaves NEW_TASK as the only flag, even when the caller is an Activity, so
     * startActivitySafe adds nothing more.
     */
    private static void openLoginPage(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafe(context, intent);
    }

    public static void openSettings(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        startActivitySafe(context, intent);
    }

    /**
     * Passes only a long id under key_user_id, whereas openUser passes the whole User object under
     * key_user.
     */
    public static void openUserById(Context context, long userId) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("key_user_id", userId);
        startActivitySafe(context, intent);
    }

    public static void openUser(Context context, User user) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("key_user", user);
        startActivitySafe(context, intent);
    }

    /**
     * Followers and following share UserListActivity and differ only in extra_mode: 0 here and 1
     * in openUserFollowing. The id is an int here, not a long as in openUserById.
     */
    public static void openUserFollowers(Context context, int userId) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("extra_user_id", userId);
        intent.putExtra("extra_mode", 0);
        startActivitySafe(context, intent);
    }

    public static void openUserFollowing(Context context, int userId) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("extra_user_id", userId);
        intent.putExtra("extra_mode", 1);
        startActivitySafe(context, intent);
    }

    public static void openEditSingleText(Context context) {
        Intent intent = new Intent(context, UpdateUserSingleTextActivity.class);
        startActivitySafe(context, intent);
    }

    public static void openEditMultiText(Context context) {
        Intent intent = new Intent(context, UpdateUserMultiTextActivity.class);
        startActivitySafe(context, intent);
    }

    public static void openFeedback(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        startActivitySafe(context, intent);
    }

    public static void openAbout(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        startActivitySafe(context, intent);
    }

    public static void openEditUserInfo(Context context) {
        Intent intent = new Intent(context, EditUserInfoActivity.class);
        startActivitySafe(context, intent);
    }

    public static void openChat(Context context, ChatSessionMinimal session) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("extra_session", session);
        startActivitySafe(context, intent);
    }

    /**
     * Any Throwable from startService is printed and swallowed, so the caller gets no sign that
     * the service did not start.
     */
    public static void startServiceSafe(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            //ignore
        }
    }

    /**
     * Opens the editor with no tag and anonymous posting off, through the two overloads below.
     */
    public static void openArticleEditor(Context context) {
        openArticleEditorWithTag(context, null);
    }

    public static void openArticleEditorWithTag(Context context, HashTagInfo tag) {
        openArticleEditorWithAnonymous(context, tag, false);
    }

    /**
     * The intent is built on the application context, which only fixes the target component.
     * startActivitySafe still starts it from the caller's context, adding NEW_TASK when that is
     * not an Activity. A null tag is stored as a null extra.
     */
    public static void openArticleEditorWithAnonymous(Context context, HashTagInfo tag, boolean flag) {
        Intent intent = new Intent(context.getApplicationContext(), ArticleEditActivity.class);
        intent.putExtra("extra_tag_info", tag);
        intent.putExtra("extra_support_anonymous", flag);
        startActivitySafe(context, intent);
    }

    /**
     * Does the same NEW_TASK check as startActivitySafe inline, then starts the editor with the
     * given tag.
     */
    public static void openQuestionEditor(Context context, HashTagInfo tag) {
        Intent intent = new Intent(context.getApplicationContext(), QuestionEditActivity.class);
        intent.putExtra("extra_tag_info", tag);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The comment and reply openers send the same screen the same id extras and differ only in the
     * value of type: 13 here and 14 in openAudioDetailForReply.
     */
    public static void openAudioDetailForComment(Context context, long audioId, long commentId) {
        Intent intent = new Intent(context.getApplicationContext(), AudioDetailActivity.class);
        intent.putExtra("id", audioId);
        intent.putExtra("jumpCommentId", commentId);
        intent.putExtra("type", 13);
        startActivitySafe(context, intent);
    }

    public static void openAudioDetailForReply(Context context, long audioId, long commentId) {
        Intent intent = new Intent(context.getApplicationContext(), AudioDetailActivity.class);
        intent.putExtra("id", audioId);
        intent.putExtra("jumpCommentId", commentId);
        intent.putExtra("type", 14);
        startActivitySafe(context, intent);
    }

    public static void openAudioDetail(Context context, AudioDetail audioDetailFromCard) {
        Intent intent = new Intent(context, AudioDetailActivity.class);
        intent.putExtra("audioDetail", audioDetailFromCard);
        startActivitySafe(context, intent);
    }

    /**
     * Delegates with commentId 0 and otherwise follows openArticleWithComment.
     */
    public static void openArticleById(Context context, long articleId, String articleFrom) {
        openArticleWithComment(context, articleId, 0, articleFrom);
    }

    /**
     * ArticleWebViewManager is told to display the article first. The activity start is then
     * posted to the main handler 150 ms later, so this method returns before anything opens, and
     * the lambda holds the context until the post runs.
     */
    public static void openArticleWithComment(Context context, long articleId, long commentId, String articleFrom) {
        ArticleWebViewManager.getInstance().displayArticle(articleId);
        Intent intent = new Intent(context.getApplicationContext(), ArticleActivity.class);
        intent.putExtra("extra_article_id", articleId);
        intent.putExtra("extra_article_from", articleFrom);
        intent.putExtra("extra_jump_comment_id", commentId);
        AppGlobals.getMainHandler().postDelayed(() -> {
            startArticleActivity(context, intent);
        }, 150);
    }

    private static void startArticleActivity(Context context, Intent intent) {
        startActivitySafe(context, intent);
    }

    /**
     * The Article object is handed to ArticleWebViewManager before the intent is built, and only
     * its id and articleFrom go into the intent. With start true the activity opens at once; with
     * false the start is posted 150 ms later, as in openArticleWithComment. No comment id is put
     * here.
     */
    public static void openArticle(Context context, Article article, boolean start,
                                   String articleFrom) {
        ArticleWebViewManager.getInstance().cacheArticleAndLoad(article);
        Intent intent = new Intent(context.getApplicationContext(), ArticleActivity.class);
        intent.putExtra("extra_article_id", article.id);
        intent.putExtra("extra_article_from", articleFrom);
        if (start) {
            startActivitySafe(context, intent);
        } else {
            AppGlobals.getMainHandler().postDelayed(() -> {
                startArticleActivityDelayed(context, intent);
            }, 150);
        }
    }

    private static void startArticleActivityDelayed(Context context, Intent intent) {
        startActivitySafe(context, intent);
    }

    /**
     * Passes only the fixed key model_qa_list and the position index; nothing here puts a model
     * into PageCache under that key.
     */
    public static void openQuestionListAt(Context context, int position) {
        Intent intent = new Intent(context.getApplicationContext(), DetailListActivity.class);
        intent.putExtra("fragment_class", QuestionFragment.class.getName());
        intent.putExtra("model", "model_qa_list");
        intent.putExtra("position", position);
        startActivitySafe(context, intent);
    }

    /**
     * The question openers all go through openQuestionDetail. Whatever they leave out among
     * answerId, theme and answerCommentId is passed as 0.
     */
    public static void openQuestion(Context context, long questionId, boolean easy) {
        openQuestionWithTheme(context, questionId, 0, 0, easy);
    }

    public static void openQuestionWithAnswer(Context context, long questionId, long answerId, boolean easy) {
        openQuestionWithTheme(context, questionId, answerId, 0, easy);
    }

    public static void openQuestionWithTheme(Context context, long questionId, long answerId,
                                             int theme, boolean easy) {
        openQuestionDetail(context, questionId, answerId, 0, theme, easy);
    }

    /**
     * The page model is cached before the intent is built, because the intent carries only the
     * model key. In easy mode a SingleItemPageModel holding just this question is cached under the
     * fixed key question, so every easy call uses the same key. Otherwise each call makes a new
     * key, model_qa_list_ followed by a random UUID. The presenter PageCache returns for that key
     * gets the question appended and its secondary set to qa_detail.
     */
    public static void openQuestionDetail(Context context, long questionId, long answerId,
                                          long answerCommentId, int theme, boolean easy) {
        String key;
        if (easy) {
            key = "question";
            SingleItemPageModel model = new SingleItemPageModel<>(QuestionContentItem.construct(questionId));
            PageCache.getInstance().cachePage("question", model);
        } else {
            key = "model_qa_list_" + UUID.randomUUID().toString();
            // The cast holds as long as obtainPage yields an object of the class it is given.
            QAListPresenter presenter = (QAListPresenter) PageCache.getInstance()
                    .obtainPage(key, QAListPresenter.class);
            presenter.setSecondary("qa_detail");
            presenter.getItems().add(QuestionContentItem.construct(questionId));
        }
        Intent intent = new Intent(context.getApplicationContext(), DetailListActivity.class);
        intent.putExtra("fragment_class", QuestionFragment.class.getName());
        intent.putExtra("model", key);
        // is_owner is always true here, and position 0 points at the question just cached.
        intent.putExtra("is_owner", true);
        intent.putExtra("position", 0);
        intent.putExtra("extra_jump_answer_id", answerId);
        intent.putExtra("extra_jump_answer_comment_id", answerCommentId);
        intent.putExtra("extra_theme", theme);
        startActivitySafe(context, intent);
    }

    public static void openVoteListAt(Context context, int position) {
        Intent intent = new Intent(context.getApplicationContext(), DetailListActivity.class);
        intent.putExtra("fragment_class", VoteDetailFragment.class.getName());
        intent.putExtra("model", "model_vote_list");
        intent.putExtra("position", position);
        startActivitySafe(context, intent);
    }

    /**
     * openVoteById and openVoteInfo both go through openVoteDetail, passing null info or a voteId
     * of 0 for the argument they do not use.
     */
    public static void openVoteById(Context context, long voteId, boolean easy) {
        openVoteDetail(context, null, voteId, easy);
    }

    public static void openVoteInfo(Context context, VoteInfo info, boolean easy) {
        openVoteDetail(context, info, 0, easy);
    }

    /**
     * A non-null info takes precedence and voteId is then ignored; otherwise the item is built
     * from voteId alone. The rest mirrors openQuestionDetail. Easy mode caches a single-item model
     * under the fixed key vote. Otherwise each call makes a model_vote_list_ plus UUID key, and
     * the VoteListLoader for that key gets the item appended and its secondary set to vote_detail.
     */
    public static void openVoteDetail(Context context, VoteInfo info, long voteId, boolean easy) {
        VoteContentItem item;
        if (info != null) {
            item = VoteContentItem.construct(info);
        } else {
            item = VoteContentItem.construct(voteId);
        }
        String key;
        if (easy) {
            key = "vote";
            SingleItemPageModel model = new SingleItemPageModel<>(item);
            PageCache.getInstance().cachePage("vote", model);
        } else {
            key = "model_vote_list_" + UUID.randomUUID().toString();
            VoteListLoader loader = (VoteListLoader) PageCache.getInstance()
                    .obtainPage(key, VoteListLoader.class);
            loader.setSecondary("vote_detail");
            loader.getItems().add(item);
        }
        Intent intent = new Intent(context.getApplicationContext(), DetailListActivity.class);
        intent.putExtra("fragment_class", VoteDetailFragment.class.getName());
        intent.putExtra("model", key);
        intent.putExtra("position", 0);
        intent.putExtra("is_owner", true);
        startActivitySafe(context, intent);
    }

    /**
     * tag must not be null, since jumpUrl is read first. A null or empty jumpUrl opens
     * TagDetailActivity with the tag object; any other value is routed as a URI through
     * DeepLinkRouter, with false as its third argument.
     */
    public static void openTagDetail(Context context, HashTagInfo tag) {
        if (TextUtils.isEmpty(tag.jumpUrl)) {
            Intent intent = new Intent(context.getApplicationContext(), TagDetailActivity.class);
            intent.putExtra("extra_tag_info", tag);
            startActivitySafe(context, intent);
        } else {
            DeepLinkRouter.openUri(context, tag.jumpUrl, false);
        }
    }

    public static void openTagList(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), TagListActivity.class);
        startActivitySafe(context, intent);
    }

    public static void openNotifications(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), NotificationListActivity.class);
        startActivitySafe(context, intent);
    }

    public static void openVoteEditor(Context context) {
        Intent intent = new Intent(context, VoteEditActivity.class);
        startActivitySafe(context, intent);
    }

    /**
     * Opens the same screen as openVoteEditor, with the tag added under extra_tag_info.
     */
    public static void openVoteEditorWithTag(Context context, HashTagInfo tag) {
        Intent intent = new Intent(context, VoteEditActivity.class);
        intent.putExtra("extra_tag_info", tag);
        startActivitySafe(context, intent);
    }

    /**
     * Both dialog openers start DialogFragmentActivity and name the fragment to show by its class
     * name under extra_fragment_class, each adding one payload extra.
     */
    public static void openNotificationAuth(Context context, String fromPage) {
        Intent intent = new Intent(context, DialogFragmentActivity.class);
        intent.putExtra("extra_fragment_class", NotificationAuthDialogFragment.class.getName());
        intent.putExtra("extra_from_page", fromPage);
        startActivitySafe(context, intent);
    }

    public static void openPublishSuccessAlert(Context context, ActivityHashTagInfo info) {
        Intent intent = new Intent(context, DialogFragmentActivity.class);
        intent.putExtra("extra_fragment_class", PublishArticleSuccessAlertDialogFragment.class.getName());
        intent.putExtra("extra_activity_hash_tag", info);
        startActivitySafe(context, intent);
    }

    /**
     * Wraps the single URL in a one-element list. The cast to ArrayList holds because the list is
     * created as one.
     */
    public static void openPreview(Context context, String url, ActivityOptions options) {
        List<String> urlList = new ArrayList<>();
        urlList.add(url);
        openPreviewList(context, (ArrayList<String>) urlList, options);
    }

    /**
     * When options is given it is turned into a bundle for the start call. Either way the intent
     * goes straight to context.startActivity.
     */
    public static void openPreviewList(Context context, ArrayList<String> urls, ActivityOptions options) {
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putStringArrayListExtra("extra_url_list", urls);
        if (options == null) {
            context.startActivity(intent);
        } else {
            context.startActivity(intent, options.toBundle());
        }
    }

    /**
     * Without options the start goes through startActivitySafe; with options it calls
     * startActivity with the bundle directly. index is sent under extra_pic_index.
     */
    public static void openPreviewAt(Context context, ArrayList<String> urls, int index, ActivityOptions options) {
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putStringArrayListExtra("extra_url_list", urls);
        intent.putExtra("extra_pic_index", index);
        if (options == null) {
            startActivitySafe(context, intent);
        } else {
            context.startActivity(intent, options.toBundle());
        }
    }

    /**
     * With useDialogStyle the URL is first rewritten by
     * BrowserActivity.getWithDialogStyleParamUrl; otherwise it is passed unchanged.
     */
    public static void openBrowser(Context context, String url, boolean useDialogStyle) {
        Intent intent = new Intent(context, BrowserActivity.class);
        String realUrl = useDialogStyle ? BrowserActivity.getWithDialogStyleParamUrl(url) : url;
        intent.putExtra("extra_url", realUrl);
        startActivitySafe(context, intent);
    }

    /**
     * Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws, so
     * the flag is added there. addFlags keeps any flags already on the intent. Exceptions from
     * startActivity are not caught here.
     */
    public static void startActivitySafe(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Both audio-article openers leave building the intent to AudioArticleActivity.start.
     */
    public static void openAudioArticle(Context context) {
        AudioArticleActivity.start(context);
    }

    public static void openAudioArticleWithTag(Context context, HashTagInfo tag, boolean flag) {
        AudioArticleActivity.start(context, tag, flag);
    }

    /**
     * Opens the shuoshuo detail pages over the given list, starting at position.
     */
    public static void openPublishDetail(Context context, ListPageModel<? extends ShuoshuoInfo> model,
                                         int position) {
        // The list model reaches the fragment through the static setListModel, not through the
        // intent, and it is set before the activity starts. Only the position goes in the intent.
        ShuoshuoDetailListFragment.setListModel(model);
        Intent intent = new Intent(context, ShuoshuoDetailActivity.class);
        intent.putExtra(ShuoshuoDetailListFragment.KEY_POSITION, position);
        startActivitySafe(context, intent);
    }

    /**
     * As openPublishDetail; the page at position then runs the comment command on commentId.
     */
    public static void openPublishDetailWithComment(Context context,
                                                    ListPageModel<? extends ShuoshuoInfo> model,
                                                    int position, int commentCmd, int commentId) {
        // The same as openPublishDetail, with commentCmd and commentId added as two more extras.
        ShuoshuoDetailListFragment.setListModel(model);
        Intent intent = new Intent(context, ShuoshuoDetailActivity.class);
        intent.putExtra(ShuoshuoDetailListFragment.KEY_POSITION, position);
        intent.putExtra(ShuoshuoDetailListFragment.KEY_COMMENT_CMD, commentCmd);
        intent.putExtra(ShuoshuoDetailListFragment.KEY_COMMENT_ID, commentId);
        startActivitySafe(context, intent);
    }
}
