/*
 * Picture selection request parsed from a JSONObject, carrying target size, source and draft id.
 */
package com.draratro.android.pojo;

import org.json.JSONObject;

public class SelectPicRequest {

    public int width;

    public int height;

    /** 图片来源 */
    public String source;

    /** 草稿id */
    public String draftId;

    /**
     * Returns null for null input; missing keys default to 0 for width and height and an empty
     * string for draftId and source.
     */
    public static SelectPicRequest from(JSONObject json) {
        if (json == null) {
            return null;
        }
        SelectPicRequest request = new SelectPicRequest();
        request.width = json.optInt("width", 0);
        request.height = json.optInt("height", 0);
        request.draftId = json.optString("draftId", "");
        request.source = json.optString("source", "");
        return request;
    }
}
