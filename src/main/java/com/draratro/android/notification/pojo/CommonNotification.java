package com.draratro.android.notification.pojo;

import com.weltezo.android.polo.User;

/**
 * Fields shared by the notices of the notification lists. isRead is 0 while unread and 1 once
 * read; type says what happened (see NotificationItemBinder and InteractNotificationBinder).
 */
public class CommonNotification {
    /**
     * The notice types the interaction lists show, as InteractNotificationBinder describes them.
     */
    private static final int[] INTERACT_NOTICE_TYPES = {7, 8, 10, 11, 12, 13, 14, 15, 16, 18, 19, 20};

    public long noticeId;
    public int type;
    public int bizType;
    public long entityId;
    public long refBizId;
    public int refBizType;
    public long articleId;
    public String refContent;
    public String content;
    public User userInfo;
    public int isRead;
    public long createTime;
    public int isEntityDeleted;

    public boolean isEntityDeleted() {
        return isEntityDeleted == 1;
    }

    /**
     * What the notice refers to, as the deleted-entity toast names it.
     */
    public String getName() {
        if (type == 9 || type == 10 || type == 17 || type == 18) {
            return "问题";
        } else if (type == 11 || type == 19) {
            return "投票";
        } else if (type == 14 || type == 16) {
            return "微课";
        }
        return "故事";
    }

    /**
     * The interaction notice types joined with commas, e.g. "7,8,10".
     */
    public static String getInteractNoticeTypesAsString() {
        StringBuilder sb = new StringBuilder();
        for (int type : INTERACT_NOTICE_TYPES) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(type);
        }
        return sb.toString();
    }
}
