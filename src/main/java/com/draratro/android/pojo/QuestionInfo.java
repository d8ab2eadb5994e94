/*
 * Holds a question with its answer stats, hot answers, tags and author, and can be passed through
 * an Android Parcel. The Parcel constructor reads fields in exactly the order writeToParcel writes
 * them, so both must change together. Identity is by id alone.
 */
package com.draratro.android.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class QuestionInfo implements Parcelable {
    public long id;

    public List<String> answerUserAvatarList;

    public int answerUserCount;
    /** 回答数 */
    public int answerCount;
    public int answerFemaleCount;
    public int answerMaleCount;

    public int auditStatus;
    public long createTime;

    public List<AnswerInfo> hotAnswerList;

    /**
     * Holds one of the GenderLimit values.
     */
    @GenderLimit
    public int sexLimited;

    public String title;

    // 是否置顶
    public int isFeatured;

    public int isLiked;

    public int shareCount;

    public List<HashTagInfo> tagList;

    public String shareUrl;

    // 题目作者
    public User userInfo;
    /**
     * Not written to or read from the parcel, so a parceled copy has 0 here.
     */
    public long lightAnswerId;

    @Retention(RetentionPolicy.SOURCE)
    public @interface GenderLimit {
        int ALL = 0;
        int MALE = 1;
        int FEMALE = 2;
    }

    public QuestionInfo() {
    }

    /**
     * Must mirror writeToParcel field by field; a mismatched order shifts every later read.
     */
    protected QuestionInfo(Parcel in) {
        id = in.readLong();
        answerUserAvatarList = in.createStringArrayList();
        answerUserCount = in.readInt();
        answerCount = in.readInt();
        answerFemaleCount = in.readInt();
        answerMaleCount = in.readInt();
        auditStatus = in.readInt();
        createTime = in.readLong();
        // readList fills an existing list, so an empty one is made first.
        hotAnswerList = new ArrayList<>();
        in.readList(hotAnswerList, AnswerInfo.class.getClassLoader());
        sexLimited = in.readInt();
        title = in.readString();
        isFeatured = in.readInt();
        isLiked = in.readInt();
        shareCount = in.readInt();
        // Uses HashTagInfo.CREATOR to match the writeTypedList call.
        tagList = in.createTypedArrayList(HashTagInfo.CREATOR);
        shareUrl = in.readString();
        userInfo = in.readParcelable(User.class.getClassLoader());
    }

    /**
     * Needs a positive id, non-empty title and positive createTime, e.g. construct(5) fails
     * because title is null and createTime is 0.
     */
    public boolean isValid() {
        return id > 0 && !TextUtils.isEmpty(title) && createTime > 0;
    }

    /**
     * Equality uses only id, so two copies of a question with different counts are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QuestionInfo that = (QuestionInfo) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeStringList(this.answerUserAvatarList);
        dest.writeInt(this.answerUserCount);
        dest.writeInt(this.answerCount);
        dest.writeInt(this.answerFemaleCount);
        dest.writeInt(this.answerMaleCount);
        dest.writeInt(this.auditStatus);
        dest.writeLong(this.createTime);
        // writeList here pairs with readList and the AnswerInfo class loader in the constructor.
        dest.writeList(this.hotAnswerList);
        dest.writeInt(this.sexLimited);
        dest.writeString(this.title);
        dest.writeInt(this.isFeatured);
        dest.writeInt(this.isLiked);
        dest.writeInt(this.shareCount);
        dest.writeTypedList(this.tagList);
        dest.writeString(this.shareUrl);
        // flags passes through to User's own parceling.
        dest.writeParcelable(this.userInfo, flags);
    }

    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator<QuestionInfo> CREATOR = new Creator<QuestionInfo>() {
        @Override
        public QuestionInfo createFromParcel(Parcel source) {
            return new QuestionInfo(source);
        }

        @Override
        public QuestionInfo[] newArray(int size) {
            return new QuestionInfo[size];
        }
    };
}
