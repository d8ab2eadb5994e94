/*
 * Parcelable model of one post, with text, audio, counts, tags, author and client-only playback
 * marks. Null-safe getters return empty strings for title, text and background image, and
 * hashTagId gives the first tag's id or -1. writeToParcel and the Parcel constructor carry a
 * subset of fields in one fixed order; size, replierMarkList, isDeleted and the ExcludeField
 * fields are not written, so they reset to defaults after unparceling. Equality and hashing use
 * publishId and publishType only.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltezo.android.common.gson.ExcludeField;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 说说的信息
 */
public class ShuoshuoInfo implements Parcelable {
    // 说说id
    public int publishId;
    // 说说标题
    public String title;
    // 说说，正文
    public String text;
    // 创建时间
    public long createTime;
    // 说说时长
    private long duration;
    // 音频地址
    public String audioURL;
    // 说说类型
    public int publishType;
    // 评论数
    public int replyNum;
    // 点赞数
    public int likeNum;
    // 分享数
    public int shareNum;
    // 收听数
    public int listenNum;
    // 背景音乐id
    public String bgMusicId;
    // 背景图url
    public String bgImgUrl;
    // 情绪id
    public int emotionId;
    public int size;

    // 点赞的用户id列表
    public List<Integer> replierMarkList;

    public List<HashTagInfo> hashTagInfo;
    // 用户信息
    public User userInfo;

    // 说说分享的 链接
    public String shareUrl;

    // 是否加精:0.否、1.是
    public int isFeatured;

    /**
     * 是否点赞,0.否；1.是
     */
    public int isLiked;

    /**
     * 是否被自己删除，0.否 1.是
     */
    public int isDeleted;

    // 副标题
    public String subtitle;

    // 额外标记
    // 播放时是否淡入
    @ExcludeField
    private boolean mPlayFadeIn;
    // 标识播放进度
    // 需要自己额外设置
    @ExcludeField
    public int audioProgress;

    // 当前说说关联的数据
    @ExcludeField
    public Object parent;

    public ShuoshuoInfo() {
    }

    /**
     * Substitutes an empty string for null; text() and bgImageUrl() follow the same rule.
     */
    public String title() {
        return title == null ? "" : title;
    }

    public String text() {
        return text == null ? "" : text;
    }

    public String bgImageUrl() {
        return bgImgUrl == null ? "" : bgImgUrl;
    }

    /**
     * Only the first tag counts: tags with ids 7 and 9 give 7, while a null or empty list gives
     * -1.
     */
    public long hashTagId() {
        if (hashTagInfo != null && !hashTagInfo.isEmpty()) {
            return hashTagInfo.get(0).id;
        }
        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.publishId);
        dest.writeString(this.title);
        dest.writeString(this.text);
        dest.writeLong(this.createTime);
        dest.writeLong(this.duration);
        dest.writeString(this.audioURL);
        dest.writeInt(this.publishType);
        dest.writeInt(this.replyNum);
        dest.writeInt(this.likeNum);
        dest.writeInt(this.shareNum);
        dest.writeInt(this.listenNum);
        dest.writeString(this.bgMusicId);
        dest.writeInt(this.emotionId);
        // writeParcelableArray takes an array, so the list is copied into one; a null list becomes
        // a zero-length array.
        Parcelable[] hashTagInfoArray = new Parcelable[hashTagInfo == null ? 0 : hashTagInfo.size()];
        if (hashTagInfo != null) {
            hashTagInfo.toArray(hashTagInfoArray);
        }
        // Writes each element's class name with it, which is why the reader must supply a class
        // loader.
        dest.writeParcelableArray(hashTagInfoArray, flags);
        dest.writeParcelable(this.userInfo, flags);
        dest.writeString(this.shareUrl);
        dest.writeInt(this.isFeatured);
        dest.writeInt(this.isLiked);
        dest.writeString(this.bgImgUrl);
        dest.writeString(this.subtitle);
    }

    protected ShuoshuoInfo(Parcel in) {
        this.publishId = in.readInt();
        this.title = in.readString();
        this.text = in.readString();
        this.createTime = in.readLong();
        this.duration = in.readLong();
        this.audioURL = in.readString();
        this.publishType = in.readInt();
        this.replyNum = in.readInt();
        this.likeNum = in.readInt();
        this.shareNum = in.readInt();
        this.listenNum = in.readInt();
        this.bgMusicId = in.readString();
        this.emotionId = in.readInt();
        // A fresh list is created before reading, so after unparceling hashTagInfo is never null,
        // even when the sender's list was null.
        hashTagInfo = new ArrayList<>();
        Parcelable[] tagArray = in.readParcelableArray(HashTagInfo.class.getClassLoader());
        if (tagArray != null) {
            for (Parcelable parcelable : tagArray) {
                // Each element is cast back to HashTagInfo, matching the type written; another
                // Parcelable type here would throw ClassCastException.
                hashTagInfo.add((HashTagInfo) parcelable);
            }
        }
        // Reads continue in exactly the write order; isDeleted and size are absent from both
        // sides.
        this.userInfo = in.readParcelable(User.class.getClassLoader());
        this.shareUrl = in.readString();
        this.isFeatured = in.readInt();
        this.isLiked = in.readInt();
        this.bgImgUrl = in.readString();
        this.subtitle = in.readString();
    }

    public static final Creator<ShuoshuoInfo> CREATOR = new Creator<ShuoshuoInfo>() {
        @Override
        public ShuoshuoInfo createFromParcel(Parcel source) {
            return new ShuoshuoInfo(source);
        }

        @Override
        public ShuoshuoInfo[] newArray(int size) {
            return new ShuoshuoInfo[size];
        }
    };

    /**
     * @return 是否已经点赞说说
     */
    public boolean isLiked() {
        // Any value other than 1 reads as not liked, including unexpected server values such as 2.
        return isLiked == 1;
    }

    /**
     * Same convention as isLiked(): only 1 means deleted; isDeleted is also not parceled, so an
     * unparceled copy reads false.
     */
    public boolean isDeleted() {
        return isDeleted == 1;
    }

    /**
     * 更新点赞状态
     * 注意 只能更新状态
     */
    public void updateLikeStatus(boolean like) {
        // likeNum is left as it was; a caller showing the count has to adjust it separately.
        this.isLiked = like ? 1 : 0;
    }

    /**
     * Not parceled, so the flag falls back to false on an unparceled copy.
     */
    public boolean playFadeIn() {
        return mPlayFadeIn;
    }

    public void setPlayFadeIn(boolean value) {
        mPlayFadeIn = value;
    }

    // 对应 服务器端接口中的情绪id
    public static final int EMOTION_LONELY = 11;
    public static final int EMOTION_WARM = 12;
    public static final int EMOTION_SAD = 13;
    public static final int EMOTION_ANGRY = 14;
    public static final int EMOTION_BORING = 15;
    public static final int EMOTION_HAPPY = 16;
    public static final int EMOTION_ROMANTIC = 17;
    public static final int EMOTION_ANXIETY = 18;
    public static final int EMOTION_SCARED = 19;
    public static final int EMOTION_COMFORTABLE = 20;
    public static final int EMOTION_DISGUST = 21;
    public static final int EMOTION_INFERIORITY = 22;

    public static final int EMOTION_SLEEPLESS = 39;
    public static final int EMOTION_CONFUSED = 78;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ShuoshuoInfo that = (ShuoshuoInfo) o;
        return publishId == that.publishId && publishType == that.publishType;
    }

    @Override
    public int hashCode() {
        // Matches equals, so posts with equal id and type collide as HashSet or HashMap keys.
        return Objects.hash(publishId, publishType);
    }

    @Override
    public String toString() {
        // Prints every server field, including private duration, but leaves out the client-only
        // marks mPlayFadeIn, audioProgress and parent.
        return "ShuoshuoInfo{" +
                "publishId=" + publishId +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", createTime=" + createTime +
                ", duration=" + duration +
                ", audioURL='" + audioURL + '\'' +
                ", publishType=" + publishType +
                ", replyNum=" + replyNum +
                ", likeNum=" + likeNum +
                ", shareNum=" + shareNum +
                ", listenNum=" + listenNum +
                ", bgMusicId='" + bgMusicId + '\'' +
                ", bgImgUrl='" + bgImgUrl + '\'' +
                ", emotionId=" + emotionId +
                ", size=" + size +
                ", replierMarkList=" + replierMarkList +
                ", hashTagInfo=" + hashTagInfo +
                ", fromUserInfo=" + userInfo +
                ", shareUrl='" + shareUrl + '\'' +
                ", isFeatured=" + isFeatured +
                ", isLiked=" + isLiked +
                ", isDeleted=" + isDeleted +
                ", subtitle=" + subtitle +
                '}';
    }
}
