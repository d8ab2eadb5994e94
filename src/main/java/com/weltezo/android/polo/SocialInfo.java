package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * What a third-party login hands back: the platform (openType 1 WeChat, 2 QQ, 3 Weibo), the user's
 * openId there and the access token.
 */
public class SocialInfo implements Parcelable {
    public int openType;
    public String openId;
    public String accessToken;

    public SocialInfo(int openType, String openId, String accessToken) {
        this.openType = openType;
        this.openId = openId;
        this.accessToken = accessToken;
    }

    /**
     * A known platform with both openId and token present.
     */
    public boolean isDataMatch() {
        return openType >= 1 && openType <= 3 && !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken);
    }

    protected SocialInfo(Parcel in) {
        this.openType = in.readInt();
        this.openId = in.readString();
        this.accessToken = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.openType);
        dest.writeString(this.openId);
        dest.writeString(this.accessToken);
    }

    public static final Creator<SocialInfo> CREATOR = new Creator<SocialInfo>() {
        @Override
        public SocialInfo createFromParcel(Parcel source) {
            return new SocialInfo(source);
        }

        @Override
        public SocialInfo[] newArray(int size) {
            return new SocialInfo[size];
        }
    };
}
