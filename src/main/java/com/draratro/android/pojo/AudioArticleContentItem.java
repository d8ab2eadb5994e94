/*
 * Wraps an audio article as a content item and builds, on demand, the playable object used for
 * playback. getPlayable creates it on the first call from the voice URL, title, content type, post
 * id, author nickname, cover and duration, then caches it in mPlayable. setPlayable replaces that
 * cached object, and passing null makes the next getPlayable rebuild it.
 */
package com.draratro.android.pojo;

import android.text.TextUtils;

import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.audio.pojo.AudioDetailPlayable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AudioArticleContentItem extends ContentItem<AudioArticleInfo> {
    private AudioArticleInfo audioArticleInfo;
    public AudioDetailPlayable mPlayable;

    @Override
    public String title() {
        return getData() != null ? getData().title : "";
    }

    @Override
    public long postId() {
        // Returns -1 with no data, while createTime returns 0 in the same case.
        return getData() != null ? getData().id : -1;
    }

    @Override
    public long createTime() {
        return getData() != null ? getData().createTime : 0;
    }

    @Override
    public AudioArticleInfo getData() {
        return audioArticleInfo;
    }

    public void setData(AudioArticleInfo audioArticleInfo) {
        this.audioArticleInfo = audioArticleInfo;
    }

    @Override
    public List<String> getImageUrls() {
        if (getData() == null) {
            return super.getImageUrls();
        }

        List<String> list = new ArrayList<>();
        // Only the cover URL is used, so a present article with no cover gives an empty list.
        if (!TextUtils.isEmpty(getData().coverUrl)) {
            list.add(getData().coverUrl);
        }
        return list;
    }

    private AudioDetailPlayable ensurePlayable() {
        // Built once; later changes to the data do not reach a cached playable. The first call
        // needs the data, its audioInfo and the inherited userInfo to be non-null, since each is
        // dereferenced.
        if (mPlayable == null) {
            mPlayable = new AudioDetailPlayable(
                    getData().audioInfo.voiceUrl,
                    getData().title,
                    AudioDetail.audioName(this.contentType)
            );
            mPlayable.setAudioBizType(contentType);
            mPlayable.setAudioPostId(postId());
            mPlayable.setNickName(userInfo.nickName);
            mPlayable.setCoverUrl(getData().coverUrl);
            mPlayable.duration(getData().audioInfo.duration);
        }
        return mPlayable;
    }

    public void setPlayable(AudioDetailPlayable mPlayable) {
        this.mPlayable = mPlayable;
    }

    public AudioDetailPlayable getPlayable() {
        return ensurePlayable();
    }

    @Override
    public String toString() {
        return "AudioArticleContentItem{" +
                "audioArticleInfo=" + getData() +
                "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AudioArticleContentItem that = (AudioArticleContentItem) o;
        // Data is compared through AudioArticleInfo.equals, which uses id only; the cached
        // playable plays no part in equality.
        return Objects.equals(getData(), that.getData());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getData());
    }
}
