/*
 * Describes one share request: business type, share type, target platform, URL, title,
 * description, local image path and an optional ExtraShareInfo with a business id and string
 * arguments. The IShareInfo methods hand these fields to the share code, and shareText is built
 * from title and URL. When parceled, the platform becomes its enum ordinal, with -1 meaning null.
 * The nested ExtraShareInfo writes its map as a count followed by key/value pairs.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltezo.android.manager.social.IShareInfo;
import com.weltezo.android.manager.social.Platform;

import java.util.HashMap;
import java.util.Map;

public class ShareInfo implements Parcelable, IShareInfo {

    public int bizType; // 分享的业务类型

    public int shareType; // 分享类型

    public Platform sharePlatform; // 分享平台类型

    public String shareUrl;

    public String title;

    public String description;

    public String shareImage;

    public ExtraShareInfo extraShareInfo;

    /**
     * This constructor fixes shareType at 1. The other constructor takes the type from the caller
     * and leaves shareUrl null.
     */
    public ShareInfo(int bizType, String url) {
        this.bizType = bizType;
        this.shareUrl = url;
        this.shareType = 1;
    }

    public ShareInfo(int bizType, int type) {
        this.bizType = bizType;
        this.shareType = type;
    }

    @Override
    public int shareType() {
        return shareType;
    }

    @Override
    public String shareUrl() {
        return shareUrl;
    }

    @Override
    public String shareTitle() {
        return title;
    }

    @Override
    public String shareDesc() {
        return description;
    }

    @Override
    public String shareText() {
        // Joins the two strings with no separator: title "Hi" and URL "x" give "Hix". A null title
        // gives "nullx".
        return title + shareUrl;
    }

    @Override
    public String localImagePath() {
        return shareImage;
    }

    @Override
    public String toString() {
        return "ShareInfo{" +
                "bizType=" + bizType +
                ", shareType=" + shareType +
                ", sharePlatform=" + sharePlatform +
                ", shareUrl='" + shareUrl + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", shareImage='" + shareImage + '\'' +
                ", extraShareInfo=" + extraShareInfo +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bizType);
        dest.writeInt(this.shareType);
        // The reader indexes Platform.values() by this number, so both sides need the same order
        // of enum constants. A null platform is stored as -1.
        dest.writeInt(this.sharePlatform == null ? -1 : this.sharePlatform.ordinal());
        dest.writeString(this.shareUrl);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.shareImage);
        dest.writeParcelable(this.extraShareInfo, flags);
    }

    protected ShareInfo(Parcel in) {
        this.bizType = in.readInt();
        this.shareType = in.readInt();
        int tmpSharePlatform = in.readInt();
        // -1 restores null; any other value is used directly as an index into the enum constants.
        this.sharePlatform = tmpSharePlatform == -1 ? null : Platform.values()[tmpSharePlatform];
        this.shareUrl = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.shareImage = in.readString();
        // extraShareInfo may be null, matching the nullable writeParcelable call on the write
        // side.
        this.extraShareInfo = in.readParcelable(ExtraShareInfo.class.getClassLoader());
    }

    public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel source) {
            return new ShareInfo(source);
        }

        @Override
        public ShareInfo[] newArray(int size) {
            return new ShareInfo[size];
        }
    };

    /**
     * Extra data for a share: a long business id, which ShareEvent.create copies, and a map of
     * string arguments.
     */
    public static class ExtraShareInfo implements Parcelable {

        // 业务id
        public long bizId;

        /**
         * May be null. A null map is written as size 0 and read back as an empty HashMap, so null
         * does not survive a round trip.
         */
        public Map<String,String> args;

        public ExtraShareInfo() {}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.bizId);
            // The entry count goes first so the reader knows how many key/value string pairs to
            // read. The pairs follow in the map's iteration order.
            dest.writeInt(this.args == null ? 0 : this.args.size());
            if (this.args != null) {
                for (Map.Entry<String, String> entry : this.args.entrySet()) {
                    dest.writeString(entry.getKey());
                    dest.writeString(entry.getValue());
                }
            }
        }

        protected ExtraShareInfo(Parcel in) {
            this.bizId = in.readLong();
            int argsSize = in.readInt();
            // argsSize is only a starting capacity. The loop below adds exactly that many pairs.
            this.args = new HashMap<>(argsSize);
            for (int i = 0; i < argsSize; i++) {
                String key = in.readString();
                String value = in.readString();
                this.args.put(key, value);
            }
        }

        public static final Creator<ExtraShareInfo> CREATOR = new Creator<ExtraShareInfo>() {
            @Override
            public ExtraShareInfo createFromParcel(Parcel source) {
                return new ExtraShareInfo(source);
            }

            @Override
            public ExtraShareInfo[] newArray(int size) {
                return new ExtraShareInfo[size];
            }
        };
    }

}
