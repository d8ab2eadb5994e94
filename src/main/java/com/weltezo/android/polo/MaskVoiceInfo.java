/*
 * Voice-changing option whose maskId maps to the JSON key "type"; the constructor takes the name
 * before the URL, the reverse of the field order.
 */
package com.weltezo.android.polo;

import com.google.gson.annotations.SerializedName;

public class MaskVoiceInfo {
    @SerializedName("type")
    public int maskId;
    public String voiceUrl;
    public String voiceName;

    public MaskVoiceInfo(int maskId, String voiceName, String voiceUrl) {
        this.maskId = maskId;
        this.voiceUrl = voiceUrl;
        this.voiceName = voiceName;
    }

    @Override
    public String toString() {
        return "MaskVoiceInfo{" +
                "maskId=" + maskId +
                ", voiceUrl='" + voiceUrl + '\'' +
                ", voiceName='" + voiceName + '\'' +
                '}';
    }
}
