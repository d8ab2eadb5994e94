package com.draratro.android.notification.pojo;

/**
 * A comment or reply notice of the notification list, which can be answered in place.
 */
public class ExpandedNotification extends CommonNotification {
    public int canEntityBeReplied;

    public boolean canEntityBeReplied() {
        return canEntityBeReplied == 1;
    }
}
