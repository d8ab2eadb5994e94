/*
 * Tracks the app's live activities and whether any of them is visible, by acting as the
 * application's activity lifecycle callback. Created activities are appended to a list and
 * destroyed ones removed, so the list keeps creation order. A started counter rises on each start
 * and falls on each stop; a start seen at zero or below notifies listeners of foreground, and a
 * stop that leaves it at zero or below notifies them of background. Nothing is tracked until
 * register has been called with the Application.
 */
package com.melbelio.easylib.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 生命周期管理器
 * <p>
 * 功能
 * 1. 管理app Activity状态
 * 2. 提供应用前台/后台切换事件
 */
public class ActivityManager implements Application.ActivityLifecycleCallbacks {

    private static ActivityManager instance;
    /**
     * Live activities in creation order; the last entry is what getTopActivity returns.
     */
    private List<Activity> activities = new ArrayList<>();
    private final List<ForegroundListener> foregroundListeners = new ArrayList<>();
    /**
     * Number of activities started but not yet stopped; isForeground and the listener callbacks
     * both depend on it.
     */
    private int startedCount = 0;

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        if (instance == null) {
            synchronized (ActivityManager.class) {
                if (instance == null) {
                    instance = new ActivityManager();
                }
            }
        }
        return instance;
    }

    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        //Activity 创建时触发
        Log.d("ActivityManager", "onActivityCreated: " + activity);
        addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        //Activity 启动时触发, 启动计数从0开始增加表示应用回到前台
        Log.d("ActivityManager", "onActivityStarted: " + activity);
        // Checked before the increment, so only the first start fires: at 0 listeners get
        // onForeground and the count becomes 1, while a second activity starting at 1 fires
        // nothing.
        if (startedCount <= 0) {
            synchronized (foregroundListeners) {
                // Listeners are called newest-first, and the lock keeps addForegroundListener from
                // changing the list mid-loop.
                for (int index = foregroundListeners.size() - 1; index >= 0; index--) {
                    ForegroundListener listener = foregroundListeners.get(index);
                    listener.onForeground(activity);
                }
            }
        }
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        //Activity 恢复时触发
        Log.d("ActivityManager", "onActivityResumed: " + activity);

    }

    @Override
    public void onActivityPaused(Activity activity) {
        //Activity 暂停时触发
        Log.d("ActivityManager", "onActivityPaused: " + activity);

    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d("ActivityManager", "onActivityStopped: " + activity);
        //Activity 停止时触发, 启动计数降到0表示应用退到后台
        startedCount--;
        // Checked after the decrement: with two started activities, the first stop leaves 1 and
        // fires nothing, and the second leaves 0 and fires onBackground.
        if (startedCount <= 0) {
            synchronized (foregroundListeners) {
                for (int index = foregroundListeners.size() - 1; index >= 0; index--) {
                    ForegroundListener listener = foregroundListeners.get(index);
                    listener.onBackground(activity);
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        //activity 销毁触发
        Log.d("ActivityManager", "onActivityDestroyed: " + activity);
        removeActivity(activity);
    }

    private void addActivity(Activity activity) {
        activities.add(activity);
    }

    private void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 是否只剩下一个Activity
     *
     * @return true 剩余1个及以下
     */
    public boolean isOnlyActivity() {
        // Also true when no activity is tracked.
        return activities.size() <= 1;
    }

    /**
     * 获取软件栈顶Activity
     *
     * @return activity or null
     */
    public Activity getTopActivity() {
        if (activities.size() == 0) {
            return null;
        }
        // The most recently created activity that has not been destroyed.
        return activities.get(activities.size() - 1);
    }

    public boolean isForeground() {
        return startedCount > 0;
    }

    public List<Activity> getActivities() {
        // Hands out the tracking list itself, so changes by the caller alter what this manager
        // sees.
        return activities;
    }

    public void addForegroundListener(ForegroundListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (foregroundListeners) {
            // A listener already present by equals is not added twice, so it is not called twice
            // per event.
            if (!foregroundListeners.contains(listener)) {
                foregroundListeners.add(listener);
            }
        }
    }

    public interface ForegroundListener {
        /**
         * 应用从后台回到前台时回调
         *
         * @param activity Activity
         */
        void onForeground(Activity activity);

        /**
         * 应用退到后台时回调
         *
         * @param activity Activity
         */
        void onBackground(Activity activity);
    }
}
