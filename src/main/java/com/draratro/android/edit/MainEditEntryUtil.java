/*
 * Turns drag scrolling of a RecyclerView into swipe-direction events posted on the default
 * EventBus. addSwipeListener attaches a ScrollListener whose handler posts a
 * RecyclerViewSwipeEvent. The file also holds the Type int constants and a click callback
 * interface.
 */
package com.draratro.android.edit;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.event.RecyclerViewSwipeEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;

public class MainEditEntryUtil {

    /**
     * Int constants kept only in source, so they act as plain values with no runtime annotation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

        int NORMAL = 1;

        int ACTIVITY = 2;

    }

    public interface SwipeHandler {
        void onSwipe(boolean scrollUp);
    }

    public static void addSwipeListener(RecyclerView view) {
        view.addOnScrollListener(new ScrollListener(MainEditEntryUtil::postSwipeEvent));
    }

    private static void postSwipeEvent(boolean scrollUp) {
        EventBus.getDefault().post(new RecyclerViewSwipeEvent(scrollUp));
    }


    /**
     * Remembers the dy of the last reported drag step and reports again only when a new step
     * differs from it by more than the slop.
     */
    private static class ScrollListener extends RecyclerView.OnScrollListener {

        private int mLastDraggingScrollY;
        private SwipeHandler mSwipeHandler;
        /**
         * 20 dp converted to pixels once, when the listener is created.
         */
        private int mMoveSlop = ScreenUtils.dpToPx(20.0f);

        public ScrollListener(SwipeHandler handler) {
            mSwipeHandler = handler;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int state = recyclerView.getScrollState();
            // Only finger drags count; fling and settling scrolls are ignored. If the slop is 40
            // px and the last dy is 0, a dy of 50 reports true (dy > 0) and stores 50. A following
            // dy of 60 differs by only 10 and is not reported. The compare uses single-step
            // deltas, not accumulated distance.
            if (state == RecyclerView.SCROLL_STATE_DRAGGING
                    && Math.abs(mLastDraggingScrollY - dy) > mMoveSlop) {
                mLastDraggingScrollY = dy;
                if (mSwipeHandler != null) {
                    mSwipeHandler.onSwipe(mLastDraggingScrollY > 0);
                }
            }
        }
    }

    public interface OnEntryClickListener {
        void onEntryClick(View view);
    }
}
