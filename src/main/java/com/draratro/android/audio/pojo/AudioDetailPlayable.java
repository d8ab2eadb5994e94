/*
 * Wraps an audio track as a BasePlayable that gives the player a URL and a name. It also carries
 * the post id, biz type, author nickname and cover URL. These can be copied in one step from an
 * AudioDetail or set one by one, and sameAudio compares two playables by post id and biz type.
 */
package com.draratro.android.audio.pojo;

import com.draratro.android.player.BasePlayable;

public class AudioDetailPlayable extends BasePlayable {
    private long mAudioPostId;
    private int  mAudioBizType;
    private String mUrl;
    private String mAudioName;
    private String mTitle;
    private AudioDetail mAudioDetail;
    private String mNickName;
    private String mCoverUrl;

    public AudioDetailPlayable(String url, String title, String audioName) {
        mTitle = title;
        mAudioName = audioName;
        mUrl = url;
    }

    public void setAudioDetail(AudioDetail audioDetail) {
        mAudioDetail = audioDetail;
        // A null detail keeps whatever id, type, name and cover were set before. A non-null one
        // needs userInfo and audioInfo set, since both are read without a check.
        if(mAudioDetail == null) return;
        mAudioPostId = mAudioDetail.id;
        mAudioBizType = mAudioDetail.bizType;
        mNickName = mAudioDetail.userInfo.nickName;
        mCoverUrl = mAudioDetail.coverUrl;
        duration(audioDetail.audioInfo.duration);
    }

    public void setAudioPostId(long audioPostId) {
        mAudioPostId = audioPostId;
    }

    public void setAudioBizType(int audioBizType) {
        mAudioBizType = audioBizType;
    }

    public void setNickName(String name) {
        mNickName = name;
    }

    public void setCoverUrl(String url) {
        mCoverUrl = url;
    }

    @Override
    public String url() {
        return mUrl;
    }

    @Override
    public String name() {
        return mAudioName;
    }

    public String getTitle() {
        return mTitle;
    }

    public AudioDetail getAudioDetail() {
        return mAudioDetail;
    }

    public long getAudioPostId() {
        return mAudioPostId;
    }

    public int getAudioBizType() {
        return mAudioBizType;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public static boolean sameAudio(AudioDetailPlayable audioDetail1, AudioDetailPlayable audioDetail2) {
        // Any null argument, including both being null, gives false; url and title are not
        // compared.
        if (audioDetail1 != null && audioDetail2 != null
                && audioDetail1.getAudioPostId() == audioDetail2.getAudioPostId()
                && audioDetail1.getAudioBizType() ==audioDetail2.getAudioBizType()) {
            return true;
        } else {
            return false;
        }
    }
}
