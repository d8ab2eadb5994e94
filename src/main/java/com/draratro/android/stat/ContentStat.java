/*
 * Builds analytics events about content items (posts) and sends them through Stat. Click-style
 * actions go through buildEvent, which starts a control hit and attaches the author id, the
 * request id and the item's shared fields. readEnd uses buildCustomEvent instead, which attaches
 * only the shared fields. Exposure takes a separate path: sendExposure collects the position and
 * shared fields, then Stat.sendViewStat ties them to the item's View under a key from exposureKey.
 * Each click or read event ends with send2, which adds the user id and log id.
 */
package com.draratro.android.stat;

import android.text.TextUtils;
import android.view.View;

import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.pojo.ContentItem;

import java.util.HashMap;
import java.util.Map;

/**
 * 内容行为统计
 */
public class ContentStat {

    //**********************************//
    //  帖子相关行为
    //**********************************//

    /** 点击帖子 */
    public static void postClick(ContentItem content, String pageName) {
        buildEvent(content, pageName, "post_click").send2();
    }

    /** 点击帖子 话题 */
    public static void postTag(ContentItem content, HashTagInfo tagInfo, String pageName) {
        // tagInfo must be non-null, because its id and name are read directly.
        buildEvent(content, pageName, "post_tag")
                .longProperty("qe_tag_id", tagInfo.id)
                .property("qe_tag", tagInfo.name)
                .send2();
    }

    /** 点击帖子用户 */
    public static void userClick(ContentItem content, String pageName) {
        buildEvent(content, pageName, "user_click").send2();
    }

    /** 屏蔽帖子 */
    public static void postShield(ContentItem content, String pageName) {
        buildEvent(content, pageName, "post_shield").send2();
    }

    /** 举报帖子 */
    public static void postReport(ContentItem content, String pageName) {
        buildEvent(content, pageName, "post_report").send2();
    }

    /** 音频播放 */
    public static void audioPlayback(ContentItem content, String pageName) {
        buildEvent(content, pageName, "audio_playback").send2();
    }

    /** 帖子观看结束事件 */
    public static void readEnd(ContentItem content, String pageName, long duration, float ratio) {
        // qe_type and qe_post_id are set again here, after buildCustomEvent has already put them
        // from commonProperties, this time from the contentType field and the numeric postId.
        buildCustomEvent(content, pageName, "read_end")
                .intProperty("qe_type", content.contentType)
                .longProperty("qe_post_ts", duration) //停留时长
                .longProperty("qe_post_id", content.postId())  //帖子ID
                .floatProperty("qe_post_ratio", ratio) //完成率
                .send2();
    }


    //**********************************//
    //  统计信息组装
    //**********************************//

    public static Stat.HitBuilder buildEvent(ContentItem item, String pageName, String eventName) {
        Stat.HitBuilder builder = Stat.controlHit(pageName, eventName);
        // The author id and request id are added only when present, so events for items without a
        // user or request id leave these keys out.
        if (item.userInfo != null) builder.longProperty("qe_others_id", item.userInfo.userId);
        if (!TextUtils.isEmpty(item.getRequestId())) builder.property("qe_req_id", item.getRequestId());
        // The shared item fields are applied after the optional keys.
        builder.properties(commonProperties(item));
        return builder;
    }

    /**
     * Unlike buildEvent, this starts a custom hit and adds no author or request id.
     */
    public static Stat.HitBuilder buildCustomEvent(ContentItem item, String pageName, String eventName) {
        Stat.HitBuilder builder = Stat.customHit(pageName, eventName);
        builder.properties(commonProperties(item));
        return builder;
    }

    //**********************************//
    //   曝光事件
    //**********************************//

    public static void sendExposure(ContentItem item, View contentView, String pageName, int position) {
        final Map<String, String> properties = exposureProperties(item, position);
        // The map passed on here is later changed in place by sendViewStat.
        sendExposureWithProps(item, contentView, pageName, position, properties);
    }

    public static void sendExposureWithProps(ContentItem item, View contentView, String pageName, int position, Map<String, String> properties) {
        Stat.sendViewStat(contentView, showEventName(pageName), exposureKey(item, pageName, position), properties);
    }

    /**
     * For example, page "home" with postId 42 gives "home_42". When postId is -1 the list position
     * takes its place, so position 3 gives "home_3".
     */
    public static String exposureKey(ContentItem item, String pageName, int position) {
        long postId = item.postId();
        return pageName + "_" + (postId == -1 ? position : postId);
    }

    public static Map<String, String> commonProperties(ContentItem item) {
        Map<String, String> properties = new HashMap<>();
        // All values are stored as strings, and the title is put exactly as returned.
        properties.put("qe_type", String.valueOf(item.contentType()));
        properties.put("qe_post_id", String.valueOf(item.postId()));
        properties.put("qe_title", item.title());
        return properties;
    }

    public static Map<String, String> exposureProperties(ContentItem item, int position) {
        Map<String, String> properties = new HashMap<>();
        if (item.userInfo != null) properties.put("qe_others_id", String.valueOf(item.userInfo.userId));
        // A negative position leaves qe_pos out.
        if (position >= 0) properties.put("qe_pos", String.valueOf(position));

        // The shared fields go in last, after the author id and position.
        properties.putAll(commonProperties(item));
        return properties;
    }

    /**
     * Returns "post_show" whatever page name is passed.
     */
    public static String showEventName(String pageName) {
        return "post_show";
    }
}
