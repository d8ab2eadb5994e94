// Stand-in for the UT analytics SDK (not served): builders of the hit maps the tracker records.
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

public class UTHitBuilders {

    public static class UTHitBuilder {
        public static final String FIELD_TYPE = "_type";
        public static final String FIELD_PAGE = "_page";
        public static final String FIELD_EVENT = "_event";
        public static final String FIELD_REFER_PAGE = "_referPage";

        protected final Map<String, String> fields = new HashMap<>();

        public UTHitBuilder setProperty(String key, String value) {
            if (key != null) {
                fields.put(key, value);
            }
            return this;
        }

        public UTHitBuilder setProperties(Map<String, String> properties) {
            if (properties != null) {
                fields.putAll(properties);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class UTPageHitBuilder extends UTHitBuilder {
        public UTPageHitBuilder(String pageName) {
            fields.put(FIELD_TYPE, "page");
            fields.put(FIELD_PAGE, pageName);
        }

        public UTPageHitBuilder setReferPage(String referPage) {
            fields.put(FIELD_REFER_PAGE, referPage);
            return this;
        }
    }

    public static class UTControlHitBuilder extends UTHitBuilder {
        public UTControlHitBuilder(String pageName, String controlName) {
            fields.put(FIELD_TYPE, "control");
            fields.put(FIELD_PAGE, pageName);
            fields.put(FIELD_EVENT, controlName);
        }
    }

    public static class UTCustomHitBuilder extends UTHitBuilder {
        public UTCustomHitBuilder(String eventName) {
            fields.put(FIELD_TYPE, "custom");
            fields.put(FIELD_EVENT, eventName);
        }

        public UTCustomHitBuilder setEventPage(String pageName) {
            fields.put(FIELD_PAGE, pageName);
            return this;
        }
    }
}
