package com.draratro.android.notification.pojo;

/**
 * A like, follow or vote notice of the interaction list.
 */
public class InteractNotification extends CommonNotification {
}
