/*
 * Base type for versioned resource configurations read from JSON. Gson is pointed at the nested
 * factory, and the key value picks the class to build.
 */
package com.draratro.android.pojo;

import com.google.gson.annotations.JsonAdapter;
import com.weltezo.android.util.RuntimeTypeAdapterFactory;

/**
 * 按 key 字段选择已注册的子类进行反序列化。
 */
@JsonAdapter(BasicResConfig.JsonAdapterFactory.class)
public class BasicResConfig {
    public String key;
    public long version;

    public static final class JsonAdapterFactory extends RuntimeTypeAdapterFactory<BasicResConfig> {
        public JsonAdapterFactory() {
            super(BasicResConfig.class, "key", true);
            // A new config kind needs its own registerSubtype call mapping its key string to its
            // class.
            this.registerSubtype(WebResConfig.class, "web_resource_update_info");
        }
    }
}
