package com.draratro.android.stat.utextend;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.draratro.android.stat.Stat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 曝光统计。trackView 标记一个 View（hitKey 为其唯一标识），在 register 过的容器滚动或重新布局、
 * 页面显示/隐藏以及 Activity 恢复/暂停时检查其可见性。一次可见（可见面积不少于一半）结束时，
 * 时长在 ExposureConfigMgr 的阈值内则发送一次曝光事件。只跟踪 attach 过的 Activity 中的容器。
 * 所有方法都在主线程调用。
 */
public class ExposureTracker {

    private static final double MIN_VISIBLE_RATIO = 0.5;

    private static ExposureTracker instance;

    private static class Tracked {
        final ExposureTarget target;
        final String eventType;

        Tracked(ExposureTarget target, String eventType) {
            this.target = target;
            this.eventType = eventType;
        }
    }

    private final Set<Activity> attachedActivities = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<ViewGroup> containers = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, Tracked> trackedViews = new WeakHashMap<>();
    private final Rect visibleRect = new Rect();
    private boolean initialized;

    public static ExposureTracker getInstance() {
        if (instance == null) {
            instance = new ExposureTracker();
        }
        return instance;
    }

    public void init(Application application) {
        if (initialized) {
            return;
        }
        initialized = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (attachedActivities.contains(activity)) {
                    for (Tracked tracked : trackedIn(activity)) {
                        update(tracked);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (attachedActivities.contains(activity)) {
                    for (Tracked tracked : trackedIn(activity)) {
                        endVisible(tracked);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                attachedActivities.remove(activity);
            }
        });
    }

    /**
     * Turns exposure tracking on for the containers of this activity.
     */
    public void attach(Activity activity) {
        attachedActivities.add(activity);
    }

    /**
     * Watches the container for scrolls and layouts. Returns false, and watches nothing, when the
     * activity was not attached.
     */
    public boolean register(Activity activity, ViewGroup container) {
        if (!attachedActivities.contains(activity)) {
            return false;
        }
        if (containers.add(container)) {
            ViewTreeObserver observer = container.getViewTreeObserver();
            observer.addOnScrollChangedListener(() -> checkContainer(container));
            observer.addOnGlobalLayoutListener(() -> checkContainer(container));
        }
        return true;
    }

    /**
     * Marks the view as the item hitKey. A view bound to another item ends the exposure of the one
     * it showed before.
     */
    public static void trackView(View view, String eventType, String hitKey, Map<String, String> properties) {
        getInstance().track(view, eventType, hitKey, properties);
    }

    private void track(View view, String eventType, String hitKey, Map<String, String> properties) {
        if (view == null || TextUtils.isEmpty(hitKey)) {
            return;
        }
        Tracked tracked = trackedViews.get(view);
        if (tracked != null && TextUtils.equals(tracked.target.tag, hitKey)) {
            tracked.target.params = new HashMap<>(properties);
            return;
        }
        if (tracked != null) {
            endVisible(tracked);
        }
        ExposureTarget target = new ExposureTarget(view);
        target.tag = hitKey;
        target.pageName = Stat.pageNameOf(activityOf(view.getContext()));
        target.params = new HashMap<>(properties);
        tracked = new Tracked(target, eventType);
        trackedViews.put(view, tracked);
        update(tracked);
    }

    void checkContainer(ViewGroup container) {
        for (Tracked tracked : trackedIn(container)) {
            update(tracked);
        }
    }

    void hideContainer(ViewGroup container) {
        for (Tracked tracked : trackedIn(container)) {
            endVisible(tracked);
        }
    }

    private void update(Tracked tracked) {
        ExposureTarget target = tracked.target;
        target.visibleRatio = visibleRatio(target.view);
        long now = System.currentTimeMillis();
        if (target.visibleRatio >= MIN_VISIBLE_RATIO) {
            if (target.state != 1) {
                target.state = 1;
                target.startTime = now;
            }
            target.lastVisibleTime = now;
        } else {
            endVisible(tracked);
        }
    }

    private void endVisible(Tracked tracked) {
        ExposureTarget target = tracked.target;
        if (target.state != 1) {
            return;
        }
        target.state = 2;
        target.totalVisibleTime += System.currentTimeMillis() - target.startTime;
        if (target.isDurationInRange()) {
            Map<String, String> properties = new HashMap<>();
            for (Map.Entry<String, Object> entry : target.params.entrySet()) {
                properties.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            Stat.exposureHit(target.pageName, tracked.eventType).properties(properties).send2();
        }
    }

    private double visibleRatio(View view) {
        int area = view.getWidth() * view.getHeight();
        if (area <= 0 || !view.isShown() || !view.getGlobalVisibleRect(visibleRect)) {
            return 0;
        }
        return (double) (visibleRect.width() * visibleRect.height()) / area;
    }

    private List<Tracked> trackedIn(ViewGroup container) {
        List<Tracked> result = new ArrayList<>();
        for (Map.Entry<View, Tracked> entry : trackedViews.entrySet()) {
            if (isInside(container, entry.getKey())) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    private List<Tracked> trackedIn(Activity activity) {
        List<Tracked> result = new ArrayList<>();
        for (Map.Entry<View, Tracked> entry : trackedViews.entrySet()) {
            if (activityOf(entry.getKey().getContext()) == activity) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    private static boolean isInside(ViewGroup container, View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == container) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
