/*
 * Singleton that tracks three one-time guides in a fixed order. A guide object exists only while
 * its preference mark is unset. Each later guide starts enabled only when the one before it is
 * already marked. finishSlideGuide writes the first mark, drops that guide and enables the next,
 * so the chain advances one step per finished guide.
 */
package com.weltezo.android.shuoshuo;

import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class GuideManager {

    private SlidedGuide slideGuide;
    private LikedGuide likeGuide;
    private CommentedGuide commentGuide;

    private boolean enabled = false;

    private String pendingKey = "";

    private List<String> pendingKeys = new ArrayList<>();

    private static class InstanceHolder {
        private static GuideManager instance = new GuideManager();
    }

    public static GuideManager getInstance() {
        return InstanceHolder.instance;
    }

    private GuideManager() {
        // Example: on a fresh install no marks exist, so all three guides are built; the slide one
        // is enabled by GuideBase and the other two are disabled.
        boolean hasMarkOfSlide = hasMark(SlidedGuide.getMarkKey());
        if (!hasMarkOfSlide)
            slideGuide = new SlidedGuide();

        boolean hasMarkOfLiked = hasMark(LikedGuide.getMarkKey());
        if (!hasMarkOfLiked) {
            likeGuide = new LikedGuide();
            likeGuide.setEnabled(hasMarkOfSlide);
        }

        boolean hasMarkOfCommented = hasMark(CommentedGuide.getMarkKey());
        if (!hasMarkOfCommented) {
            commentGuide = new CommentedGuide();
            commentGuide.setEnabled(hasMarkOfLiked);
        }
    }

    /**
     * A missing preference counts as unmarked.
     */
    private static boolean hasMark(String mark) {
        return PreferenceUtils.getBooleanOrDefault(
                AppGlobals.getApplication(), mark, false);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        AppLogger.log(enabled ?
                "Enable guide manager." : "Disable guide manager.");
    }

    public void setSlideEnabled(boolean enabled) {
        if (slideGuide != null)
            slideGuide.setEnabled(enabled);
    }

    public void finishSlideGuide() {
        // Repeat calls do nothing, because the guide is set to null once its mark is written.
        if (slideGuide != null) {
            slideGuide.clearMark();
            slideGuide = null;
            if (likeGuide != null)
                likeGuide.setEnabled(true);
        }
    }

    private abstract static class GuideBase {
        protected boolean enabled;

        public GuideBase() {
            enabled = true;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    private static class SlidedGuide extends GuideBase {

        /**
         * Writes true under this guide's key, so the constructor in a later process run skips this
         * guide.
         */
        public void clearMark() {
            PreferenceUtils.putBoolean(AppGlobals.getApplication(), getMarkKey(), true);
        }

        public static String getMarkKey() {
            return "weltezo.guide.slided.mark";
        }
    }

    private static class LikedGuide extends GuideBase {
        public static String getMarkKey() {
            return "weltezo.guide.likeed.mark";
        }
    }

    private static class CommentedGuide extends GuideBase {
        public static String getMarkKey() {
            return "weltezo.guide.commented.mark";
        }
    }
}
