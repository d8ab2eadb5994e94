/*
 * Carries a list of chosen hash tags; the no-argument constructor leaves tags null.
 */
package com.draratro.android.edit.pojo;

import com.weltezo.android.polo.HashTagInfo;

import java.util.List;

public class SelectTagsResponse {
    public List<HashTagInfo> tags;

    public SelectTagsResponse(List<HashTagInfo> tags) {
        this.tags = tags;
    }

    public SelectTagsResponse() {
    }
}
