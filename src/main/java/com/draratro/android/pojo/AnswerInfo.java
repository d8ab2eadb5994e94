/*
 * Holds one answer's fields and moves them through an Android Parcel, with CREATOR handing the
 * Parcel constructor to the framework. The constructor reads values in exactly the order
 * writeToParcel writes them. presentType is not written, so a copy rebuilt from a parcel carries
 * TYPE_NORMAL.
 */
package com.draratro.android.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.weltezo.android.polo.User;

public class AnswerInfo implements Parcelable {

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_HOT_LABEL = 1;
    public static final int TYPE_NEWEST_LABEL = 2;
    public long id;
    public String content;
    public int isFeatured;
    public int isLiked;
    public int likeNum;
    public int commentNum;
    public int isLight;
    /**
     * Gson fills this field from either the fromUserInfo or the userInfo JSON key.
     */
    @SerializedName(
            value = "fromUserInfo",
            alternate = "userInfo"
    )
    public User userInfo;
    public long createTime;
    /**
     * Holds one of the TYPE_ constants above and starts as TYPE_NORMAL.
     */
    public int presentType = TYPE_NORMAL;

    //用来标记何种展示
    public AnswerInfo setPresentType(int presentType) {
        this.presentType = presentType;
        return this;
    }

    public AnswerInfo() {
    }

    protected AnswerInfo(Parcel in) {
        id = in.readLong();
        content = in.readString();
        isFeatured = in.readInt();
        isLiked = in.readInt();
        likeNum = in.readInt();
        commentNum = in.readInt();
        userInfo = in.readParcelable(User.class.getClassLoader());
        createTime = in.readLong();
        // isLight is read last, after createTime, because writeToParcel writes it last; a field
        // added on one side must go in the same position on the other.
        isLight = in.readInt();
    }

    @Override
    public String toString() {
        return "AnswerInfo{" +
                "id=" + id +
                ", content='" + content + '\'' +
                ", isFeatured=" + isFeatured +
                ", isLiked=" + isLiked +
                ", likeNum=" + likeNum +
                ", isLight=" + isLight +
                ", commentNum=" + commentNum +
                ", userInfo=" + userInfo +
                ", createTime=" + createTime +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format read back by the Parcel constructor; swapping two int
        // writes would silently swap their values on read.
        dest.writeLong(id);
        dest.writeString(content);
        dest.writeInt(isFeatured);
        dest.writeInt(isLiked);
        dest.writeInt(likeNum);
        dest.writeInt(commentNum);
        dest.writeParcelable(userInfo, flags);
        dest.writeLong(createTime);
        dest.writeInt(isLight);
    }

    public static final Parcelable.Creator<AnswerInfo> CREATOR = new Parcelable.Creator<AnswerInfo>() {
        @Override
        public AnswerInfo createFromParcel(Parcel in) {
            return new AnswerInfo(in);
        }

        @Override
        public AnswerInfo[] newArray(int size) {
            return new AnswerInfo[size];
        }
    };
}
