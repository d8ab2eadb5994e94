package com.weltezo.android;

/**
 * Posted on the EventBus to make MainActivity show the tab with this fragment tag.
 */
public class SwitchTabEvent {
    public final String tabTag;

    public SwitchTabEvent(String tabTag) {
        this.tabTag = tabTag;
    }
}
