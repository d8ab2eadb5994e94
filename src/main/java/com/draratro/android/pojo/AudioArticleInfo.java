/*
 * Holds one audio article's fields, with its nested audio track (duration and voice URL), and
 * moves it through a Parcel. Equality and hash use id alone. Only audioInfo, createTime, id,
 * keywords, title and isAnonymous are parcelled, so coverUrl, summary and isDeleted come back null
 * or zero after a round trip.
 */
package com.draratro.android.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AudioArticleInfo implements Parcelable {

    public String coverUrl;
    public AudioInfo audioInfo;
    public long createTime;
    public long id;
    public List<String> keywords;
    public int isAnonymous;
    public String title;
    public String summary;
    public int isDeleted;

    /**
     * The audio track: its length and the URL the player streams from, parcelled as duration then
     * URL.
     */
    public static class AudioInfo implements Parcelable {
        public long duration;
        public String voiceUrl;

        @Override
        public String toString() {
            return "AudioInfo{" +
                    "duration=" + duration +
                    ", voiceUrl='" + voiceUrl + '\'' +
                    '}';
        }

        public AudioInfo() {
        }

        /**
         * Reads duration before voiceUrl, matching writeToParcel.
         */
        protected AudioInfo(Parcel in) {
            duration = in.readLong();
            voiceUrl = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(duration);
            dest.writeString(voiceUrl);
        }

        public static final Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {
            @Override
            public AudioInfo createFromParcel(Parcel in) {
                return new AudioInfo(in);
            }

            @Override
            public AudioInfo[] newArray(int size) {
                return new AudioInfo[size];
            }
        };
    }

    @Override
    public String toString() {
        return "AudioArticleInfo{" +
                "audioInfo=" + audioInfo +
                ", createTime=" + createTime +
                ", id=" + id +
                ", keywords='" + keywords + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioArticleInfo that = (AudioArticleInfo) o;
        // Two instances with id 42 are equal even when their titles or covers differ.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public AudioArticleInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested audio goes first and is read first with AudioInfo's class loader; the order
        // of the following writes must match the constructor.
        dest.writeParcelable(audioInfo, flags);
        dest.writeLong(createTime);
        dest.writeLong(id);
        dest.writeStringList(keywords);
        dest.writeString(title);
        dest.writeInt(isAnonymous);
    }

    protected AudioArticleInfo(Parcel in) {
        audioInfo = in.readParcelable(AudioInfo.class.getClassLoader());
        createTime = in.readLong();
        id = in.readLong();
        // readStringList fills a supplied list, so an empty one is created before the call.
        keywords = new ArrayList<>();
        in.readStringList(keywords);
        title = in.readString();
        isAnonymous = in.readInt();
    }

    public static final Creator<AudioArticleInfo> CREATOR = new Creator<AudioArticleInfo>() {
        @Override
        public AudioArticleInfo createFromParcel(Parcel in) {
            return new AudioArticleInfo(in);
        }

        @Override
        public AudioArticleInfo[] newArray(int size) {
            return new AudioArticleInfo[size];
        }
    };
}
