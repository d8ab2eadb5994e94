/*
 * Central helper for sending analytics events through the UT SDK. Factory methods create a
 * HitBuilder of a chosen kind: page, control, custom, performance or exposure. Callers chain
 * properties onto it and finish with send2, which adds the shared user id and log id and hands the
 * built hit to the default tracker. View exposure bypasses HitBuilder and goes to ExposureTracker
 * with the same shared properties. The device id used in the log id is loaded lazily and kept in a
 * static field.
 */
package com.draratro.android.stat;

import android.text.TextUtils;
import android.view.View;

import com.weltezo.android.manager.UserManager;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.stat.utextend.ExposureTracker;
import com.ut.device.UTDevice;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计工具类
 */
public class Stat {

    public static String pageNameOf(Object obj) {
        if (obj == null) return "";
        // getAnnotation looks at the runtime class. PageName is not marked inherited, so an
        // unannotated subclass of an annotated screen gets "".
        PageName pageName = obj.getClass().getAnnotation(PageName.class);
        if (pageName == null) return "";
        return pageName.value();
    }

    //*************************************************************
    //  事件类型
    //*************************************************************

    public static HitBuilder pageHit(String pageName, String referPage) {
        return new HitBuilder().page(pageName, referPage);
    }

    public static HitBuilder controlHit(String pageName, String control) {
        return new HitBuilder().control(pageName, control);
    }

    public static HitBuilder allPageHit(String hitKey) {
        return performHit("all_page", hitKey);
    }

    public static HitBuilder performHit(String pageName, String hitKey) {
        // Performance hits are custom hits flagged with qe_perf = 1, and allPageHit files them
        // under the page "all_page".
        return new HitBuilder().custom(pageName, hitKey).intProperty("qe_perf", 1);
    }

    public static HitBuilder customHit(String pageName, String hitKey) {
        return new HitBuilder().custom(pageName, hitKey);
    }

    public static HitBuilder exposureHit(String pageName, String hitKey) {
        // Exposure hits are custom hits that carry a fixed _field_event_id value.
        return new HitBuilder().custom(pageName, hitKey).property("_field_event_id", "2201");
    }

    //*************************************************************
    //  组装MAP Helper
    //*************************************************************
    private static String deviceId;

    /**
     * Synchronized so that concurrent callers share one lookup. An empty or null result is not
     * treated as cached, so the lookup runs again on the next call, and null is returned as "".
     */
    private static synchronized String loadDeviceId() {
        String deviceId = Stat.deviceId;
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UTDevice.getUtdid(AppGlobals.getAppContext());
            Stat.deviceId = deviceId;
            if (deviceId == null) deviceId = "";
        }
        return deviceId;
    }

    public static Map<String, String> commonProperties() {
        Map<String, String> properties = new HashMap<>();
        properties.put("qe_user_id", String.valueOf(UserManager.getInstance().getUserId()));
        // The log id joins the device id and the current time in milliseconds with "+", for
        // example "abc+1234", so each call gives a new value.
        properties.put("qe_log_id", loadDeviceId() + "+" + System.currentTimeMillis());
        return properties;
    }

    public static void sendViewStat(View view, String eventType, String hitKey, Map<String, String> properties) {
        Map<String, String> commonProperties = commonProperties();
        // A caller's map is changed in place: the shared keys are added to it and replace any
        // entries with the same name.
        if (properties == null) {
            properties = commonProperties;
        } else {
            properties.putAll(commonProperties);
        }
        ExposureTracker.trackView(view, eventType, hitKey, properties);
    }

    /**
     * 事件builder,使用链式构建事件参数，简化事件参数构造
     */
    public static class HitBuilder {

        /**
         * This stays null until page, control or custom is called, so any property call before
         * that throws NullPointerException.
         */
        private UTHitBuilders.UTHitBuilder builder;

        public HitBuilder page(String pageName, String referPage) {
            UTHitBuilders.UTPageHitBuilder pageHitBuilder = new UTHitBuilders.UTPageHitBuilder(pageName);
            pageHitBuilder.setReferPage(referPage);
            builder = pageHitBuilder;
            return this;
        }

        public HitBuilder control(String pageName, String control) {
            builder = new UTHitBuilders.UTControlHitBuilder(pageName, control);
            return this;
        }

        public HitBuilder custom(String pageName, String eventName) {
            builder = new UTHitBuilders.UTCustomHitBuilder(eventName);
            ((UTHitBuilders.UTCustomHitBuilder) builder).setEventPage(pageName);
            return this;
        }

        public HitBuilder property(String key, String value) {
            builder.setProperty(key, value);
            return this;
        }

        public HitBuilder intProperty(String key, int value) {
            return property(key, String.valueOf(value));
        }

        public HitBuilder longProperty(String key, long value) {
            return property(key, String.valueOf(value));
        }

        public HitBuilder floatProperty(String key, float value) {
            return property(key, String.valueOf(value));
        }

        public HitBuilder boolProperty(String key, boolean value) {
            // Booleans are sent as "1" or "0".
            return property(key, String.valueOf(value ? 1 : 0));
        }

        public HitBuilder put(String key, String value) {
            return property(key, value);
        }

        public HitBuilder put(String key, int value) {
            return intProperty(key, value);
        }

        public HitBuilder put(String key, long value) {
            return longProperty(key, value);
        }

        public HitBuilder put(String key, boolean value) {
            return boolProperty(key, value);
        }

        public HitBuilder properties(Map<String, String> properties) {
            builder.setProperties(properties);
            return this;
        }

        /**
         * The shared properties are applied last, after everything the caller set. They are
         * rebuilt on each send, so each hit gets a fresh log id.
         */
        public void send2() {
            Map<String, String> commonProperties = commonProperties();
            builder.setProperties(commonProperties);

            UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();
            tracker.send(builder.build());
        }
    }


}
