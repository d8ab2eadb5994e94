/*
 * Parcelable hashtag model whose id starts at -1 until it is set. Fields go into a parcel in a
 * fixed order: id, name, promotionText, coverUrl, count, weigh, jumpUrl. The Parcel constructor
 * and writeToParcel must change together. isValid checks only the name.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class HashTagInfo implements Parcelable {
    /**
     * -1 marks an id that was never assigned, which the default constructor leaves in place.
     */
    public // hashTagID
            long id = -1;
    public String name;
    /**
     * 宣传语
     */
    @Deprecated
    public String promotionText;

    public String coverUrl;
    public int count;
    //排序权重
    public int weigh;
    // 跳转url
    public String jumpUrl;

    public HashTagInfo() {
    }

    public HashTagInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Deprecated
    public HashTagInfo(long id, String name, String promotionText) {
        this.id = id;
        this.name = name;
        this.promotionText = promotionText;
    }

    /**
     * Reads in exactly the order writeToParcel writes, since a parcel holds no field names.
     */
    public HashTagInfo(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.promotionText = in.readString();
        this.coverUrl = in.readString();
        this.count = in.readInt();
        this.weigh = in.readInt();
        this.jumpUrl = in.readString();
    }

    public static final Creator<HashTagInfo> CREATOR = new Creator<HashTagInfo>() {
        @Override
        public HashTagInfo createFromParcel(Parcel source) {
            return new HashTagInfo(source);
        }

        @Override
        public HashTagInfo[] newArray(int size) {
            return new HashTagInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.promotionText);
        dest.writeString(this.coverUrl);
        dest.writeInt(this.count);
        dest.writeInt(this.weigh);
        dest.writeString(this.jumpUrl);
    }

    /**
     * The id is not checked, so a named tag still holding id -1 counts as valid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(name);
    }
}
