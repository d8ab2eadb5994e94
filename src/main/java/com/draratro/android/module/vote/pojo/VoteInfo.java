/*
 * Holds one vote post as it is received and passed between Android components: author, title,
 * options with per-option counts, male and female totals with voter avatars, tags and social
 * counts. It travels through Parcel, with writeToParcel and the Parcel constructor walking the
 * fields in the same order, and OptionInfo doing the same for each option. Identity is the id
 * alone, because equals and hashCode ignore every other field, so refreshed copies of the same
 * vote match. isValid and isVoted give quick checks for usable data and for whether the current
 * user's choice is recorded.
 */
package com.draratro.android.module.vote.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.User;

import java.util.List;
import java.util.Objects;

public class VoteInfo implements Parcelable {
    public int auditStatus;//审核状态

    public long createTime;//创建时间
    public int femaleCount;//女生投票数量
    public List<String> femaleUserAvatarList;//女生投票用户avatar列表
    public long id;//主键id
    public int isFeatured;//是否是精选

    public int maleCount;//男生投票数量
    public List<String> maleUserAvatarList;//男生投票用户avatar列表
    public List<OptionInfo> optionList;//选项列表
    public String shareUrl;//分享链接
    public List<HashTagInfo> tagList;//标签列表
    public String title;//投票标题
    public User userInfo;//投票的用户信息
    public int voteCount;//投票数量
    public long votedOptionId;//已投票的options 对应的 optionId
    public int commentCount;//评论数量
    public int shareCount;//分享数量
    public int likeCount;//点赞数量
    public int isLiked;//是否已经点赞

    /**
     * Needs all four: a positive id, a non-empty title, at least one option and a positive
     * createTime. For example, an instance with id 5 and a title but a null or empty optionList is
     * invalid.
     */
    public boolean isValid() {
        return id > 0
                && !TextUtils.isEmpty(title)
                && !CollectionUtil.isEmpty(optionList)
                && createTime > 0;
    }

    @Override
    public String toString() {
        return "VoteInfo{" +
                "auditStatus=" + auditStatus +
                ", createTime=" + createTime +
                ", femaleCount=" + femaleCount +
                ", femaleUserAvatarList=" + femaleUserAvatarList +
                ", id=" + id +
                ", isFeatured=" + isFeatured +
                ", maleCount=" + maleCount +
                ", maleUserAvatarList=" + maleUserAvatarList +
                ", optionList=" + optionList +
                ", shareUrl='" + shareUrl + '\'' +
                ", tagList=" + tagList +
                ", title='" + title + '\'' +
                ", userInfo=" + userInfo +
                ", voteCount=" + voteCount +
                ", votedOptionId=" + votedOptionId +
                ", commentCount=" + commentCount +
                ", shareCount=" + shareCount +
                ", likeCount=" + likeCount +
                ", isLiked=" + isLiked +
                '}';
    }

    /**
     * Only id takes part, so two snapshots of vote 5 with different voteCount are equal, and
     * hashCode hashes the same single field to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VoteInfo voteInfo = (VoteInfo) o;
        return id == voteInfo.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * A positive votedOptionId means a choice is recorded; the default 0 reads as not voted.
     */
    public boolean isVoted() {
        return votedOptionId > 0;
    }

    public static class OptionInfo implements Parcelable {

        public String content;//选项内容
        public int femaleCount;//女生投票数量
        public int maleCount;//男生投票数量
        public long optionId;//选项id
        public int voteCount;//总共的投票数量

        /**
         * The write order content, femaleCount, maleCount, optionId, voteCount must match the
         * Parcel constructor below, or every later field is read from the wrong bytes.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.content);
            dest.writeInt(this.femaleCount);
            dest.writeInt(this.maleCount);
            dest.writeLong(this.optionId);
            dest.writeInt(this.voteCount);
        }

        public OptionInfo() {
        }

        protected OptionInfo(Parcel in) {
            this.content = in.readString();
            this.femaleCount = in.readInt();
            this.maleCount = in.readInt();
            this.optionId = in.readLong();
            this.voteCount = in.readInt();
        }

        /**
         * Lets Parcel and createTypedArrayList rebuild options, as VoteInfo does for optionList.
         */
        public static final Creator<OptionInfo> CREATOR = new Creator<OptionInfo>() {
            @Override
            public OptionInfo createFromParcel(Parcel source) {
                return new OptionInfo(source);
            }

            @Override
            public OptionInfo[] newArray(int size) {
                return new OptionInfo[size];
            }
        };

        @Override
        public String toString() {
            return "OptionInfo{" +
                    "content='" + content + '\'' +
                    ", femaleCount=" + femaleCount +
                    ", maleCount=" + maleCount +
                    ", optionId=" + optionId +
                    ", voteCount=" + voteCount +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Field order here is the wire format and must stay identical to the protected
     * VoteInfo(Parcel) constructor; adding a field means adding it at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.auditStatus);
        dest.writeLong(this.createTime);
        dest.writeInt(this.femaleCount);
        // A null list is written as -1 and read back by createStringArrayList as null, so null
        // survives the round trip; the same holds for the typed lists below.
        dest.writeStringList(this.femaleUserAvatarList);
        dest.writeLong(this.id);
        dest.writeInt(this.isFeatured);
        dest.writeInt(this.maleCount);
        dest.writeStringList(this.maleUserAvatarList);
        dest.writeTypedList(this.optionList);
        dest.writeString(this.shareUrl);
        dest.writeTypedList(this.tagList);
        dest.writeString(this.title);
        // writeParcelable stores the class name first, which the reader resolves with User's class
        // loader.
        dest.writeParcelable(this.userInfo, flags);
        dest.writeInt(this.voteCount);
        dest.writeLong(this.votedOptionId);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.shareCount);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.isLiked);
    }

    public VoteInfo() {
    }

    protected VoteInfo(Parcel in) {
        this.auditStatus = in.readInt();
        this.createTime = in.readLong();
        this.femaleCount = in.readInt();
        this.femaleUserAvatarList = in.createStringArrayList();
        this.id = in.readLong();
        this.isFeatured = in.readInt();
        this.maleCount = in.readInt();
        this.maleUserAvatarList = in.createStringArrayList();
        this.optionList = in.createTypedArrayList(OptionInfo.CREATOR);
        this.shareUrl = in.readString();
        this.tagList = in.createTypedArrayList(HashTagInfo.CREATOR);
        this.title = in.readString();
        this.userInfo = in.readParcelable(User.class.getClassLoader());
        this.voteCount = in.readInt();
        this.votedOptionId = in.readLong();
        this.commentCount = in.readInt();
        this.shareCount = in.readInt();
        this.likeCount = in.readInt();
        this.isLiked = in.readInt();
    }

    /**
     * Entry point the Android framework uses to rebuild VoteInfo from a Parcel or to size arrays
     * of it.
     */
    public static final Creator<VoteInfo> CREATOR = new Creator<VoteInfo>() {
        @Override
        public VoteInfo createFromParcel(Parcel source) {
            return new VoteInfo(source);
        }

        @Override
        public VoteInfo[] newArray(int size) {
            return new VoteInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
