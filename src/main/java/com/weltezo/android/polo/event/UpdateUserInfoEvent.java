package com.weltezo.android.polo.event;

/**
 * Posted on the EventBus after the current user's profile was changed.
 */
public class UpdateUserInfoEvent {
}
