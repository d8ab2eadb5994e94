package com.weltezo.android.manager.event;

/**
 * Posted on the EventBus by UserManager once the user has logged out (user and session are already cleared).
 */
public class LogoutEvent {
}
