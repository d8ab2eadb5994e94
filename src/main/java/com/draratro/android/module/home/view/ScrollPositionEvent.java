/*
 * Carries the last visible list position that RecommendFragment posts on EventBus.
 */
package com.draratro.android.module.home.view;

public class ScrollPositionEvent {
    public int position;

    public ScrollPositionEvent(int position) {
        this.position = position;
    }
}
