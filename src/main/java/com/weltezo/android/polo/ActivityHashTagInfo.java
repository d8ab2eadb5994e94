/*
 * Parcelable activity hashtag carrying id, name, prompt text and cover URL; it is passed as the
 * argument of the publish-success alert. findActivityHashTag matches a post's tags against the
 * activity tags in the startup config.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.android.app.AppGlobals;

import java.util.List;

public class ActivityHashTagInfo implements Parcelable {
    public long id;
    public String name;
    public String promptText;
    public String coverUrl;
    /**
     * Returns the first configured activity tag, in config order, whose id equals any given tag's
     * id. It returns null when the config list is null, empty or has no match; hashTagList must be
     * non-null whenever the config has entries.
     */
    public static final ActivityHashTagInfo findActivityHashTag(List<HashTagInfo> hashTagList) {
        final List<ActivityHashTagInfo> activityHashTagList = AppGlobals.getInitConfig().activityHashTagList;
        if (activityHashTagList == null || activityHashTagList.isEmpty()) {
            return null;
        }
        for (ActivityHashTagInfo actTag : activityHashTagList) {
            for (HashTagInfo tag : hashTagList) {
                if (actTag.id == tag.id) {
                    return actTag;
                }
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.promptText);
        dest.writeString(this.coverUrl);
    }

    public ActivityHashTagInfo() {}

    protected ActivityHashTagInfo(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.promptText = in.readString();
        this.coverUrl = in.readString();
    }

    public static final Creator<ActivityHashTagInfo> CREATOR = new Creator<ActivityHashTagInfo>() {
        @Override
        public ActivityHashTagInfo createFromParcel(Parcel source) {
            return new ActivityHashTagInfo(source);
        }

        @Override
        public ActivityHashTagInfo[] newArray(int size) {
            return new ActivityHashTagInfo[size];
        }
    };
}
