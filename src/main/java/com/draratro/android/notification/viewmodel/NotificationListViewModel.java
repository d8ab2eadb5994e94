package com.draratro.android.notification.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.pojo.EditDraft;
import com.draratro.android.article.viewmodel.PublishCommentViewModel;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.notification.pojo.CommentNotificationWrapper;
import com.draratro.android.notification.pojo.CommonNotification;
import com.draratro.android.notification.pojo.ExpandedNotification;
import com.draratro.android.notification.pojo.UnreadNotificationCount;
import com.draratro.android.stat.Stat;

import io.reactivex.Observable;

import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Comment and like notification list. It keeps page 1's wrapper as the source of three unread
 * counters and republishes them after every change. It also receives reply publish results.
 */
public class NotificationListViewModel extends ListPageViewModel<ExpandedNotification> implements PublishCommentViewModel.Callback {

    public static final String KEY_LIKE_UNREAD = "key_publish_like_unread";
    public static final String KEY_NOTICE_UNREAD = "key_comment_like_unread";
    public static final String VME_NAV_TO_NOTIF_ENTITY_PAGE = "vme_nav_to_entity_page";
    public static final String VME_SHOW_REPLY_DIALOG = "vme_show_reply_dialog";
    public static final String VME_OPERATION_RESULT = "vme_operation_result";
    public static final String VME_REFRESH_EMPTY = "vme_refresh_empty";
    public static final String VE_ITEM_CLICK = "ve_item_click";
    public static final String VE_PREPARE_REPLY = "ev_reply";
    private ListPageModel<ExpandedNotification> mModel;
    /**
     * Set only from page 1. It stays null until that page loads, so every counter method does
     * nothing before then.
     */
    private CommentNotificationWrapper mFirstCommentNotificationWrapper;

    public NotificationListViewModel(Application application) {
        super(application);
        // Both click and reply mark the item read before firing, so the counters already reflect
        // the read when the view reacts.
        bindListItemViewEventHandler(VE_ITEM_CLICK, (ListItemViewEventHandler<ExpandedNotification>) (event, unused0, notification, unused1, unused2) -> {
            clearUnreadState(notification);
            Stat.controlHit("message_notice", "post_click").put("qe_post_id", notification.entityId).send2();
            fireEvent(VME_NAV_TO_NOTIF_ENTITY_PAGE, notification);
        });

        bindListItemViewEventHandler(VE_PREPARE_REPLY, (ListItemViewEventHandler<ExpandedNotification>) (event, unused0, notification, unused1, unused2) -> {
            clearUnreadState(notification);
            Stat.controlHit("message_notice", "reply_click").send2();
            fireEvent(VME_SHOW_REPLY_DIALOG, notification);
        });
    }

    @Override
    protected ListPageModel<ExpandedNotification> model() {
        if (mModel == null) {
            mModel = new ListPageModel<ExpandedNotification>() {
                @Override
                protected Observable<ListData<ExpandedNotification>> loadPage(int page, int pageSize) {
                    // Counters are taken only from page 1; later pages contribute just their
                    // notice lists.
                    return ApiClient.getInstance().getApiService().getCommentNotificationList(
                            CommonNotification.getInteractNoticeTypesAsString(), page, pageSize)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .compose(ResponseTransformers.extractData())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .map(wrapper -> handleCommentPage(page, wrapper));
                }

                private ListData<ExpandedNotification> handleCommentPage(int page, CommentNotificationWrapper wrapper) throws Exception {
                    if (page == 1) {
                        // Each refresh replaces the wrapper, so locally decremented counts are
                        // overwritten by the newly loaded values.
                        mFirstCommentNotificationWrapper = wrapper;
                        setBindingValueForUnreadCount();
                    }
                    return wrapper.noticeList;
                }
            };
        }
        return mModel;
    }

    public void initDataList() {
        refresh();
    }

    @Override
    protected void onRefreshList(List<ExpandedNotification> newItems) {
        super.onRefreshList(newItems);
        // Runs after the base class has applied the list, so the view can show its empty state
        // when a refresh brings no items.
        if (CollectionUtil.isEmpty((Collection<?>) newItems)) {
            fireEvent(VME_REFRESH_EMPTY);
        }
    }

    //如果已读,直接跳过，否则把他设置为已读，然后更新到列表中
    private void clearUnreadState(ExpandedNotification notification) {
        if (notification.isRead == 0) {
            // A read lowers only the expanded-notice counter. The like and notice counters are
            // cleared through clearUnreadCount.
            decrementPublishCommentUnreadCount();
            notification.isRead = 1;
            // No index is passed; the click handlers here ignore the position.
            setBindingValue("dataList", UpdateSingle.createWithoutIndex(notification));
        }
    }

    private void decrementPublishCommentUnreadCount() {
        if (mFirstCommentNotificationWrapper != null) {
            // Never goes below zero, even if more items are read than were counted as unread.
            if (mFirstCommentNotificationWrapper.unReadExpandedNoticeCount > 0) {
                mFirstCommentNotificationWrapper.unReadExpandedNoticeCount--;
                setBindingValueForUnreadCount();
            }
        }
    }

    /**
     * Type 1 clears the like count and type 2 the notice count. Any other value changes nothing
     * but still republishes. Nothing happens before page 1 has loaded.
     */
    public void clearUnreadCount(int type) {
        if (mFirstCommentNotificationWrapper != null) {
            if (type == 1) {
                mFirstCommentNotificationWrapper.unReadLikeCount = 0;
            } else if (type == 2) {
                mFirstCommentNotificationWrapper.unReadNoticeCount = 0;
            }
            setBindingValueForUnreadCount();
        }
    }

    private void setBindingValueForUnreadCount() {
        if (mFirstCommentNotificationWrapper != null) {
            setBindingValue(KEY_LIKE_UNREAD, mFirstCommentNotificationWrapper.unReadLikeCount);
            setBindingValue(KEY_NOTICE_UNREAD, mFirstCommentNotificationWrapper.unReadNoticeCount);
            // Every counter change ends here, so the broadcast total stays in step with the two
            // bound values.
            broadcastTotalUnreadNotificationCount();
        }
    }

    public void broadcastTotalUnreadNotificationCount() {
        if (mFirstCommentNotificationWrapper != null) {
            // Sum of all three counters, e.g. 2 expanded, 3 likes and 1 notice give 6.
            int total = mFirstCommentNotificationWrapper.unReadExpandedNoticeCount + mFirstCommentNotificationWrapper.unReadLikeCount
                    + mFirstCommentNotificationWrapper.unReadNoticeCount;
            EventBus.getDefault().post(new UnreadNotificationCount(total));
        }
    }

    @Override
    public void onPublishCommentSucceeded(PublishCommentViewModel.PublishCommentData data, Comment comment) {
        fireEvent(VME_OPERATION_RESULT, "回复评论成功");
        // A null data still reports the result but leaves drafts alone.
        if (data != null) {
            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync("comment", data.replyCommentId);
        }
    }

    @Override
    public void onPublishCommentFailed(PublishCommentViewModel.PublishCommentData data) {
        fireEvent(VME_OPERATION_RESULT, "回复评论失败");
        // Keeps the typed reply under the same "comment" key and replyCommentId that success
        // deletes.
        if (data != null) {
            EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync("comment", data.replyCommentId, data.content);
        }
    }
}
