package com.weltezo.android.shuoshuo;

/**
 * State of the speak (reply) panel shared by all shuoshuo detail pages: whether the pages show it,
 * whether it is open, and the guides that go with it (kept by GuideManager).
 */
public class SpeakPanelController {
    private static final SpeakPanelController sInstance = new SpeakPanelController();

    private boolean mVisible;
    private boolean mPanelShown;

    public static SpeakPanelController getInstance() {
        return sInstance;
    }

    private SpeakPanelController() {
    }

    /**
     * A hidden panel is also closed, and its guides are paused until it is visible again.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) {
            mPanelShown = false;
        }
        GuideManager.getInstance().setEnabled(visible);
    }

    public void setSlideGuideEnabled(boolean enabled) {
        GuideManager.getInstance().setSlideEnabled(enabled);
    }

    /**
     * The user swiped the pager: the slide guide has done its work, and an open panel closes.
     */
    public void reset() {
        mPanelShown = false;
        GuideManager.getInstance().finishSlideGuide();
    }

    public void onLikeClick() {
        mPanelShown = false;
    }

    public void onCommentClick() {
        mPanelShown = false;
    }

    /**
     * Opens the panel on a visible page only.
     */
    public void showPanel(boolean animated) {
        if (!mVisible) {
            return;
        }
        mPanelShown = true;
    }
}
