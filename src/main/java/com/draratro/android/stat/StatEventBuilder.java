package com.draratro.android.stat;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件统计构建器：参数收集在 map 中，send 时交给 Stat 的 HitBuilder 发送。
 * create/action 是控件点击事件，result 是自定义结果事件。
 */
public class StatEventBuilder {

    public static StatBuilder create(String pageName, String eventName) {
        return new StatBuilder(pageName, eventName, false);
    }

    public static StatBuilder action(String pageName, String eventName) {
        return new StatBuilder(pageName, eventName, false);
    }

    public static StatBuilder result(String pageName, String eventName) {
        return new StatBuilder(pageName, eventName, true);
    }

    /**
     * The @PageName of the object's class, or "" without one.
     */
    public static String getPage(Object page) {
        return Stat.pageNameOf(page);
    }

    public static class StatBuilder {
        private final String pageName;
        private final String eventName;
        private final boolean custom;
        private final Map<String, String> params = new HashMap<>();

        StatBuilder(String pageName, String eventName, boolean custom) {
            this.pageName = pageName;
            this.eventName = eventName;
            this.custom = custom;
        }

        /**
         * Values are sent as text; a later value for the same key replaces the earlier one.
         */
        public StatBuilder param(String key, Object value) {
            params.put(key, String.valueOf(value));
            return this;
        }

        public StatBuilder addParam(String key, String value) {
            return param(key, value);
        }

        public void send() {
            Stat.HitBuilder builder = custom
                    ? Stat.customHit(pageName, eventName)
                    : Stat.controlHit(pageName, eventName);
            builder.properties(params).send2();
        }

        public void report() {
            send();
        }
    }
}
