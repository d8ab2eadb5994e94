/*
 * Like notification with only the inherited notification fields, used as the item type of the like
 * list.
 */
package com.draratro.android.notification.pojo;

public class LikeNotification extends CommonNotification {
}
