/*
 * Profile of one user, with getters that fill in display fallbacks, helpers that read and change
 * follow state, and Parcelable support. followStatus 1 or 2 counts as followed, and only 2 counts
 * as mutual. writeToParcel and the Parcel constructor share one field order. phoneNum and
 * verifyCode are neither parceled nor shown by toString, so they are null after a round trip.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class User implements Parcelable {

    public String displayId;
    public String nickName;
    public String birth;
    public int gender;
    public int followStatus;
    public int followCount;
    public int fansCount;
    public long userId;
    public int maskId;
    public String desc;
    public int audioId;
    public int ageLable;
    public String session;
    public String avatarUrl;
    public String phoneNum;
    public String verifyCode;

    public String getNickName() {
        // A null or empty nickname returns a fixed placeholder string instead.
        return TextUtils.isEmpty(nickName) ? "####" : nickName;
    }

    public String getDesc() {
        // A null or empty desc returns the user_desc_null string resource. Otherwise each
        // backslash directly followed by a newline is replaced with a plain newline.
        return TextUtils.isEmpty(desc) ? AppGlobals.getAppContext().getString(R.string.user_desc_null) : desc.replace("\\\n", "\n");
    }

    public String getGenderString() {
        // Only Gender.MALE (1) gives the male label; any other value, including 0, gives the
        // female label.
        return gender == Gender.MALE ? "男" : "女";
    }

    public User() {
    }

    public boolean isFollowed() {
        // Status 1 or 2 both count as followed, because isFollowedEachOther covers 2.
        return followStatus == 1 || isFollowedEachOther();
    }

    public boolean isFollowedEachOther() {
        return followStatus == 2;
    }

    /**
     * Sets status only to 1 or 0, so a mutual status of 2 becomes 1. followCount moves by one on
     * every call without a bound check: two calls with true add 2, and false at a count of 0 gives
     * -1.
     */
    public void setFollowed(boolean followed) {
        followStatus = followed?1:0;
        followCount = followed? (followCount + 1): (followCount -1);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Gender {
        int MALE = 1;
        int FEMALE = 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "User{" +
                "displayId='" + displayId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", birth='" + birth + '\'' +
                ", gender=" + gender +
                ", followStatus=" + followStatus +
                ", followCount=" + followCount +
                ", fansCount=" + fansCount +
                ", userId=" + userId +
                ", maskId=" + maskId +
                ", desc='" + desc + '\'' +
                ", audioId=" + audioId +
                ", ageLable=" + ageLable +
                ", session='" + session + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the User(Parcel) constructor exactly.
        dest.writeString(this.displayId);
        dest.writeString(this.nickName);
        dest.writeString(this.birth);
        dest.writeInt(this.gender);
        dest.writeInt(this.followStatus);
        dest.writeInt(this.followCount);
        dest.writeInt(this.fansCount);
        dest.writeLong(this.userId);
        dest.writeInt(this.maskId);
        dest.writeString(this.desc);
        dest.writeInt(this.audioId);
        dest.writeInt(this.ageLable);
        dest.writeString(this.session);
        dest.writeString(this.avatarUrl);
    }

    protected User(Parcel in) {
        this.displayId = in.readString();
        this.nickName = in.readString();
        this.birth = in.readString();
        this.gender = in.readInt();
        this.followStatus = in.readInt();
        this.followCount = in.readInt();
        this.fansCount = in.readInt();
        this.userId = in.readLong();
        this.maskId = in.readInt();
        this.desc = in.readString();
        this.audioId = in.readInt();
        this.ageLable = in.readInt();
        this.session = in.readString();
        this.avatarUrl = in.readString();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild User objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
