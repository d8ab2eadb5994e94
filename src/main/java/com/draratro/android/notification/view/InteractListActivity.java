package com.draratro.android.notification.view;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.util.Navigator;
import com.draratro.android.notification.pojo.InteractNotification;
import com.draratro.android.notification.viewmodel.InteractListViewModel;

/**
 * Interaction notices (likes, follows, votes), opened from the notification list's first entry.
 */
public class InteractListActivity extends NoticeListActivity<InteractListViewModel> {

    public InteractListActivity() {
        super("互动通知", "还没有互动通知");
    }

    @Override
    protected RecyclerItemBinder<?> itemBinder() {
        return new InteractNotificationBinder();
    }

    @Override
    protected void start() {
        vm().bindVmEventHandler(InteractListViewModel.VME_NAV_TO_ARTICLE_PAGE,
                (VmEventHandler<InteractNotification>) this::openEntity);
        vm().initDataList();
    }

    /**
     * Follows open the follower; other notices open what was liked or voted on.
     */
    private void openEntity(InteractNotification notification) {
        int type = notification.type;
        if (type == 12) {
            Navigator.openUser(this, notification.userInfo);
        } else if (type == 10 || type == 18) {
            Navigator.openQuestionWithAnswer(this, notification.entityId, notification.refBizId, true);
        } else if (type == 11 || type == 19) {
            Navigator.openVoteById(this, notification.entityId, true);
        } else if (type == 13 || type == 15) {
            Navigator.openAudioDetailForComment(this, notification.entityId, 0L);
        } else if (type == 14 || type == 16) {
            Navigator.openAudioDetailForReply(this, notification.entityId, 0L);
        } else {
            Navigator.openArticleWithComment(this, notification.entityId, type == 8 ? notification.refBizId : 0L, pageName());
        }
    }
}
