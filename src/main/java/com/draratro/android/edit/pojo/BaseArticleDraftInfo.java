/*
 * Generic draft container whose bizType field drives polymorphic Gson parsing: the registered
 * factory reads bizType and builds ArticleDraftInfo for 7 or AudioArticleDraftInfo for 13.
 */
package com.draratro.android.edit.pojo;

import com.google.gson.annotations.JsonAdapter;
import com.weltezo.android.util.RuntimeTypeAdapterFactory;

@JsonAdapter(BaseArticleDraftInfo.JsonAdapterFactory.class)
public class BaseArticleDraftInfo<T extends BaseDraftData> {
    public Long draftId;
    public int bizType;
    public T data;

    public BaseArticleDraftInfo(Long draftId) {
        this.draftId = draftId;
    }

    public boolean isLegal() {
        return true;
    }

    public static class JsonAdapterFactory extends RuntimeTypeAdapterFactory<BaseArticleDraftInfo> {
        public JsonAdapterFactory() {
            super(BaseArticleDraftInfo.class, "bizType", true);
            // These labels must equal the bizType each subclass sets in its constructor, or a
            // saved draft will not map back to its class.
            registerSubtype(ArticleDraftInfo.class, String.valueOf(7));
            registerSubtype(AudioArticleDraftInfo.class, String.valueOf(13));
        }
    }
}
