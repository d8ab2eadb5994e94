/*
 * Holds a saved draft: its id, local image paths, and a nested payload of title, content and hash
 * tags.
 */
package com.draratro.android.edit.pojo;

import android.text.TextUtils;

import com.weltezo.android.polo.HashTagInfo;

import java.util.List;

public class DraftInfo {
    public Long draftId;
    public List<String> imageLocalPathList;
    public Data data;

    public DraftInfo(Long draftId) {
        this.draftId = draftId;
    }

    public static class Data {
        public String title;
        public String content;
        public List<HashTagInfo> tags;
    }

    /**
     * Only content is checked, so a draft with a null data or null or empty content is illegal,
     * whatever its title, tags or images.
     */
    public boolean isLegal() {
        return data != null && !TextUtils.isEmpty(data.content);
    }

}
