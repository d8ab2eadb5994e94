package com.draratro.android.notification.pojo;

/**
 * Posted when a new notice has arrived.
 */
public class NewUnreadNotificationEvent {
}
