package com.weltezo.android.manager.event;

/**
 * Posted on the EventBus by UserManager once a user has logged in (user and session are already set).
 */
public class LoginEvent {
}
