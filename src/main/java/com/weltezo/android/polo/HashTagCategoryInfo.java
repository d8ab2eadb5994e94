/*
 * Parcelable id and name pair for one topic category.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 话题的某个分类
 */
@Deprecated
public class HashTagCategoryInfo implements Parcelable {
    // 此类别id
    public long id;
    public String name;

    public HashTagCategoryInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Name is written before id, and the Parcel constructor reads them in this same order;
        // both must change together if fields are added.
        dest.writeString(this.name);
        dest.writeLong(this.id);
    }

    protected HashTagCategoryInfo(Parcel in) {
        this.name = in.readString();
        this.id = in.readLong();
    }

    public static final Creator<HashTagCategoryInfo> CREATOR
            = new Creator<HashTagCategoryInfo>() {
        // Rebuilds an instance through the protected Parcel constructor; newArray only allocates
        // an array of nulls.
        public HashTagCategoryInfo createFromParcel(Parcel source) {
            return new HashTagCategoryInfo(source);
        }

        public HashTagCategoryInfo[] newArray(int size) {
            return new HashTagCategoryInfo[size];
        }
    };
}
