/*
 * Audio article draft labelled with biz type 13 so the JSON adapter rebuilds it as this class; its
 * data holds the recorded file path, size, duration, upload URL and cover.
 */
package com.draratro.android.edit.pojo;

public class AudioArticleDraftInfo extends BaseArticleDraftInfo<AudioArticleDraftInfo.Data> {
    public AudioArticleDraftInfo(Long draftId) {
        super(draftId);
        bizType = 13;
    }

    @Override
    public boolean isLegal() {
        // The base check returns true, so every audio draft passes.
        return super.isLegal();
    }

    public static class Data extends BaseDraftData {
        public String audioPath;
        public long audioSize;
        public long audioDuration;
        public String audioUrl;
        public String coverUrl;
    }
}
