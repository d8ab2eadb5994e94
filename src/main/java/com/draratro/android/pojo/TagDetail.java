/*
 * Tag detail with counts, share text and activity flags. It keeps extConfig as a raw JSON string
 * and parses it into ExtConfig on demand.
 */
package com.draratro.android.pojo;

import android.text.TextUtils;

import com.draratro.android.utils.GsonHolder;

import java.util.List;

public class TagDetail {

    public int tagId;

    /** 参与用户数 */
    public int authorCount;

    /** 标签内容数*/
    public int contentCount;

    public String name;

    public String coverUrl;

    public String description;

    public List<String> authorAvatarUrls;

    private int isAnonymous;

    public String shareUrl;

    public String shareTitle;

    public String shareSummary;

    /** 是否是活动，0非活动，1是活动 */
    public int isActivity;

    /** 支持的业务类型，如帖子、提问、隐私树洞等 */
    public List<Integer> bizTypes;

    private String extConfig;

    /**
     * Parses the stored string with Gson on every call, returning a new object each time, or null
     * when the string is null or empty.
     */
    public ExtConfig getExtConfig() {
        if (TextUtils.isEmpty(extConfig)) {
            return null;
        }
        return GsonHolder.GSON.fromJson(extConfig, ExtConfig.class);
    }

    public class ExtConfig {
        /** 是否显示热门评论 */
        public int showRhinoUncleHotComment;

        // 对应活动页面
        public String addButtonIcon;

        // 对应活动页面
        public String addButtonText;
    }

    /**
     * True only when isAnonymous is exactly 1.
     */
    public boolean supportAnonymous() {
        return isAnonymous == 1;
    }

    /**
     * Omits contentCount, authorAvatarUrls and extConfig.
     */
    @Override
    public String toString() {
        return "TagDetail{" +
                "tagId=" + tagId +
                ", authorCount=" + authorCount +
                ", name='" + name + '\'' +
                ", coverUrl='" + coverUrl + '\'' +
                ", description='" + description + '\'' +
                ", isAnonymous=" + isAnonymous +
                ", shareUrl='" + shareUrl + '\'' +
                ", shareTitle='" + shareTitle + '\'' +
                ", shareSummary='" + shareSummary + '\'' +
                ", isActivity=" + isActivity +
                ", bizTypes=" + bizTypes +
                '}';
    }
}
