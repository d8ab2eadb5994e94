package com.weltezo.android.widget.parallaxbacklayout;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Swipe-back for activities. Registered with the application as lifecycle callbacks, it gives
 * every activity marked {@link ParallaxBack} (or registered by class) a layout around its content:
 * dragging the content to the right and letting go past a third of the width (or with a fling)
 * finishes the activity, and the activity below follows the drag at a third of its distance.
 * {@link #attach} does the same for one activity directly.
 */
public class ParallaxBackHelper implements Application.ActivityLifecycleCallbacks {
    private static final ParallaxBackHelper INSTANCE = new ParallaxBackHelper();

    private final Set<Class<?>> registered = new HashSet<>();
    /** Live activities, oldest first. */
    private final List<Activity> activities = new ArrayList<>();

    public static ParallaxBackHelper getInstance() {
        return INSTANCE;
    }

    /** Gives the activity class swipe-back as if it carried {@link ParallaxBack}. */
    public void register(Class<? extends Activity> activityClass) {
        registered.add(activityClass);
    }

    public void registerActivity(Class<? extends Activity> activityClass) {
        register(activityClass);
    }

    /** Wraps the activity's content in a swipe-back layout, once; call after setContentView. */
    public static void attach(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (decor.getChildCount() == 0 || decor.getChildAt(0) instanceof SwipeBackLayout) {
            return;
        }
        ParallaxBack back = activity.getClass().getAnnotation(ParallaxBack.class);
        ParallaxBack.EdgeMode mode = back != null ? back.edgeMode() : ParallaxBack.EdgeMode.FULLSCREEN;
        View content = decor.getChildAt(0);
        decor.removeView(content);
        SwipeBackLayout layout = new SwipeBackLayout(activity, mode);
        layout.addView(content);
        decor.addView(layout, 0);
    }

    public static void setup(Activity activity) {
        attach(activity);
    }

    private boolean wantsSwipeBack(Activity activity) {
        return activity.getClass().isAnnotationPresent(ParallaxBack.class)
                || registered.contains(activity.getClass());
    }

    /** The activity opened before this one, or null. */
    private Activity below(Activity activity) {
        int index = activities.indexOf(activity);
        return index > 0 ? activities.get(index - 1) : null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // by onStart the content view is set
        if (wantsSwipeBack(activity)) {
            attach(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        activities.remove(activity);
    }

    /** Holds the activity's content and lets it be dragged off to the right. */
    static class SwipeBackLayout extends FrameLayout {
        private static final int SCRIM_MAX_ALPHA = 0x99;

        private final Activity activity;
        private final ViewDragHelper dragHelper;
        private final float minFlingVelocity;
        private final boolean edgeOnly;
        private boolean contentTakesDrag;
        private int contentLeft;
        private boolean finishing;

        SwipeBackLayout(Activity activity, ParallaxBack.EdgeMode mode) {
            super(activity);
            this.activity = activity;
            edgeOnly = mode == ParallaxBack.EdgeMode.EDGE;
            dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
                @Override
                public boolean tryCaptureView(@NonNull View child, int pointerId) {
                    return !edgeOnly && !finishing;
                }

                @Override
                public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                    if (edgeOnly && !finishing && getChildCount() > 0) {
                        dragHelper.captureChildView(getChildAt(0), pointerId);
                    }
                }

                @Override
                public int getViewHorizontalDragRange(@NonNull View child) {
                    return getWidth();
                }

                @Override
                public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
                    return Math.max(0, Math.min(left, getWidth()));
                }

                @Override
                public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
                    return 0;
                }

                @Override
                public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
                    contentLeft = left;
                    moveBelow((left - getWidth()) / 3f);
                    invalidate();
                }

                @Override
                public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
                    boolean close = xvel > minFlingVelocity
                            || (xvel >= 0 && releasedChild.getLeft() > getWidth() / 3);
                    finishing = close;
                    dragHelper.settleCapturedViewAt(close ? getWidth() : 0, 0);
                    invalidate();
                }

                @Override
                public void onViewDragStateChanged(int state) {
                    if (state != ViewDragHelper.STATE_IDLE) {
                        return;
                    }
                    moveBelow(0f);
                    if (finishing) {
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    }
                }
            });
            if (edgeOnly) {
                dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
            }
            minFlingVelocity = 400 * activity.getResources().getDisplayMetrics().density;
            setWillNotDraw(false);
        }

        /**
         * Shifts the activity below: during a drag it moves from a third of the width to the left
         * back to its place as the content leaves; 0 puts it back.
         */
        private void moveBelow(float translationX) {
            Activity below = INSTANCE.below(activity);
            if (below != null) {
                below.getWindow().getDecorView().setTranslationX(translationX);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // a drag to the right that the touched content can scroll itself stays with it
                contentTakesDrag = !edgeOnly && canScrollRight(this, (int) ev.getX(), (int) ev.getY());
            }
            if (contentTakesDrag) {
                dragHelper.cancel();
                return false;
            }
            return dragHelper.shouldInterceptTouchEvent(ev);
        }

        /** Whether v, or a view in it under (x, y), can scroll its content to the right. */
        private static boolean canScrollRight(View v, int x, int y) {
            if (v.canScrollHorizontally(-1)) {
                return true;
            }
            if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = group.getChildAt(i);
                    int cx = x + group.getScrollX() - child.getLeft();
                    int cy = y + group.getScrollY() - child.getTop();
                    if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0
                            && cx < child.getWidth() && cy < child.getHeight()
                            && canScrollRight(child, cx, cy)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            dragHelper.processTouchEvent(event);
            return true;
        }

        @Override
        public void computeScroll() {
            if (dragHelper.continueSettling(true)) {
                postInvalidateOnAnimation();
            }
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            boolean result = super.drawChild(canvas, child, drawingTime);
            if (contentLeft > 0 && getWidth() > 0) {
                // dims the uncovered strip, fading out as the content leaves
                int alpha = (int) (SCRIM_MAX_ALPHA * (1f - contentLeft / (float) getWidth()));
                int save = canvas.save();
                canvas.clipRect(0, 0, contentLeft, getHeight());
                canvas.drawColor(alpha << 24);
                canvas.restoreToCount(save);
            }
            return result;
        }
    }
}
