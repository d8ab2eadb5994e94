/*
 * Parcelable comment on a post, holding author and target users, text or voice content, like state
 * and a list of child comments of the same type. Equality and hashing use only commentId and
 * contentType, so two comments equal in those match even when text or counts differ.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

/**
 * 回复(新的名称：评论)
 */
public class ShuoshuoComment implements Parcelable {
    // 评论id
    public int commentId;

    // 评论内容类型
    public int contentType;

    // 评论者用户信息
    public User userInfo;
    // 回复内容
    public String text;
    // 语音地址
    public String voiceUrl;
    // 音频时长
    public long duration;
    // 评论时间
    public long commentTime;
    // 点赞数
    public int likeNum;
    /*
        是否被点赞（ 0.未点赞、1.已点赞）
     */
    public int isLiked;

    // 被评论的用户信息
    public User toUserInfo;
    // 子评论列表
    public List<ShuoshuoComment> subCommentList;
    /**
     * Kept apart from subCommentList, so it can differ from that list's size.
     */
    public int subCommentNum;

    @Override
    public String toString() {
        return "ShuoshuoComment{" +
                "id=" + commentId +
                ", contentType=" + contentType +
                ", fromUserInfo=" + userInfo +
                ", text='" + text + '\'' +
                ", voiceUrl='" + voiceUrl + '\'' +
                ", duration=" + duration +
                ", commentTime=" + commentTime +
                ", likeNum=" + likeNum +
                ", isLiked=" + isLiked +
                ", toUserInfo=" + toUserInfo +
                ", subCommentNum=" + subCommentNum +
                ", subCommentList=" + subCommentList +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor exactly; a field added in one place but
        // not the other shifts every later read.
        dest.writeInt(this.commentId);
        dest.writeInt(this.contentType);
        dest.writeParcelable(this.userInfo, flags);
        dest.writeString(this.text);
        dest.writeString(this.voiceUrl);
        dest.writeLong(this.duration);
        dest.writeLong(this.commentTime);
        dest.writeInt(this.likeNum);
        dest.writeInt(this.isLiked);
        dest.writeParcelable(this.toUserInfo, flags);
        // Each child is written by its own writeToParcel, so nested replies serialize recursively;
        // a null list comes back as null from createTypedArrayList.
        dest.writeTypedList(this.subCommentList);
        dest.writeInt(this.subCommentNum);
    }

    /**
     * Empty constructor for building instances in code; fields start at 0 or null.
     */
    public ShuoshuoComment() {
    }

    protected ShuoshuoComment(Parcel in) {
        this.commentId = in.readInt();
        this.contentType = in.readInt();
        // User's class loader is passed so readParcelable can find User's creator.
        this.userInfo = in.readParcelable(User.class.getClassLoader());
        this.text = in.readString();
        this.voiceUrl = in.readString();
        this.duration = in.readLong();
        this.commentTime = in.readLong();
        this.likeNum = in.readInt();
        this.isLiked = in.readInt();
        this.toUserInfo = in.readParcelable(User.class.getClassLoader());
        // Reuses this class's CREATOR for every child comment, mirroring writeTypedList above.
        this.subCommentList = in.createTypedArrayList(ShuoshuoComment.CREATOR);
        this.subCommentNum = in.readInt();
    }

    public static final Parcelable.Creator<ShuoshuoComment> CREATOR = new Parcelable.Creator<ShuoshuoComment>() {
        @Override
        public ShuoshuoComment createFromParcel(Parcel source) {
            return new ShuoshuoComment(source);
        }

        @Override
        public ShuoshuoComment[] newArray(int size) {
            return new ShuoshuoComment[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ShuoshuoComment that = (ShuoshuoComment) o;
        return commentId == that.commentId && contentType == that.contentType;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so comments behave consistently as HashSet or
        // HashMap keys.
        return Objects.hash(commentId, contentType);
    }
}
