/*
 * Text article draft whose biz type 7 lets the JSON adapter rebuild it as this class; it counts as
 * legal only when its data holds non-empty content.
 */
package com.draratro.android.edit.pojo;

import android.text.TextUtils;

import java.util.List;

public class ArticleDraftInfo extends BaseArticleDraftInfo<ArticleDraftInfo.Data> {
    public List<String> imageLocalPathList;

    public ArticleDraftInfo(Long draftId) {
        super(draftId);
        bizType = 7;
    }

    @Override
    public boolean isLegal() {
        return data != null && !TextUtils.isEmpty(data.content);
    }

    public static class Data extends BaseDraftData {
        public String content;
    }
}
