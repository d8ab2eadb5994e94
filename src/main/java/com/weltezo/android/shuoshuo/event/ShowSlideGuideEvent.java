package com.weltezo.android.shuoshuo.event;

/**
 * Posted on the EventBus to show the slide guide over the detail pager.
 */
public class ShowSlideGuideEvent {
}
