/*
 * Carries an audio post's details by adding audio-specific fields to the shared article fields,
 * and makes them Parcelable together with a nested AudioInfo holding the voice URL and duration.
 * writeToParcel and the Parcel constructor must stay in step, because each field is written and
 * read back in the same order and type. The static audioName helpers map a biz type to a player
 * name.
 */
package com.draratro.android.audio.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.au.beldelix.scheduling.Asserts;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.User;
import com.draratro.android.edit.pojo.BaseArticleInfo;

import java.util.List;

public class AudioDetail extends BaseArticleInfo implements Parcelable
{
    /**
     * Written as a nested Parcelable and read back with AudioInfo's class loader.
     */
    public AudioInfo     audioInfo;
    public int           bizType;
    public String        coverUrl;
    public String        description;
    public int           isDeleted;
    public List<String>  keywords;
    public String        summary;

    public static class AudioInfo implements Parcelable
    {
        public long   duration;
        public String voiceUrl;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // voiceUrl is written before duration, and the Parcel constructor reads them in that
            // order.
            dest.writeString(this.voiceUrl);
            dest.writeLong(this.duration);
        }

        public AudioInfo() {
        }

        protected AudioInfo(Parcel in) {
            this.voiceUrl = in.readString();
            this.duration = in.readLong();
        }

        public static final Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {
            @Override
            public AudioInfo createFromParcel(Parcel source) {
                return new AudioInfo(source);
            }

            @Override
            public AudioInfo[] newArray(int size) {
                return new AudioInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public static String audioName(AudioDetail audioDetail) {
        // A null detail yields the empty string without reaching the biz type check.
        return audioDetail ==null ? "" : audioName(audioDetail.bizType);
    }

    public static String audioName(int bizType){
        String audioName = "";
        // Types 13 and 14 both map to "audio_play". Any other value goes to
        // Asserts.assertTrue(false, ...), and if that call returns, the empty string is returned.
        switch (bizType){
            case 13:
                audioName = "audio_play";
                break;
            case 14:
                audioName = "audio_play";
                break;
            default:
                Asserts.assertTrue(false, "invalid bizType:" + bizType);
                break;
        }
        return audioName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added or moved here has to be added or moved at the same place in the Parcel
        // constructor, since the reader follows this order exactly.
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.summary);
        dest.writeString(this.description);
        dest.writeString(this.shareUrl);
        dest.writeString(this.coverUrl);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.shareCount);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.isFeatured);
        dest.writeInt(this.isDeleted);
        dest.writeInt(this.isLiked);
        dest.writeLong(this.createTime);
        // keywords and tagList are rebuilt as new lists by createStringArrayList and
        // createTypedArrayList, and tagList needs HashTagInfo.CREATOR to do so.
        dest.writeStringList(this.keywords);
        dest.writeTypedList(this.tagList);
        dest.writeParcelable(this.userInfo, flags);
        dest.writeParcelable(this.audioInfo, flags);
        dest.writeInt(this.bizType);
    }

    public AudioDetail() {
    }

    protected AudioDetail(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.summary = in.readString();
        this.description = in.readString();
        this.shareUrl = in.readString();
        this.coverUrl = in.readString();
        this.commentCount = in.readInt();
        this.shareCount = in.readInt();
        this.likeCount = in.readInt();
        this.isFeatured = in.readInt();
        this.isDeleted = in.readInt();
        this.isLiked = in.readInt();
        this.createTime = in.readLong();
        this.keywords = in.createStringArrayList();
        this.tagList = in.createTypedArrayList(HashTagInfo.CREATOR);
        // The class loaders of User and AudioInfo are passed so the nested Parcelables can be
        // instantiated.
        this.userInfo = in.readParcelable(User.class.getClassLoader());
        this.audioInfo = in.readParcelable(AudioInfo.class.getClassLoader());
        this.bizType = in.readInt();
    }

    public static final Creator<AudioDetail> CREATOR = new Creator<AudioDetail>() {
        @Override
        public AudioDetail createFromParcel(Parcel source) {
            return new AudioDetail(source);
        }

        @Override
        public AudioDetail[] newArray(int size) {
            return new AudioDetail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
