// Stand-in for the SmartRefreshLayout 1.x library (not served by any registry): the states the
// refresh layout passes through, with the flags the project's headers read.
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    None(false, false, false),
    PullDownToRefresh(true, false, false),
    PullUpToLoad(true, false, false),
    PullDownCanceled(false, false, false),
    PullUpCanceled(false, false, false),
    ReleaseToRefresh(true, false, false),
    ReleaseToLoad(true, false, false),
    RefreshReleased(false, true, false),
    LoadReleased(false, true, false),
    Refreshing(false, true, false),
    Loading(false, true, false),
    RefreshFinish(false, false, true),
    LoadFinish(false, false, true);

    /** A finger is pulling the header or footer. */
    public final boolean isDragging;
    /** The header or footer is held open (released for, or running, a refresh or load). */
    public final boolean isOpening;
    /** The refresh or load has finished and the header or footer is about to close. */
    public final boolean isFinishing;

    RefreshState(boolean dragging, boolean opening, boolean finishing) {
        isDragging = dragging;
        isOpening = opening;
        isFinishing = finishing;
    }
}
