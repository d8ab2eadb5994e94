/*
 * Holds two enum catalogues for profile choices. MaskRes constants carry an id, name, description
 * and drawable, while the sixteen Voice constants pair an id and display label with the URL of an
 * audio sample. Gender is encoded in the constant name prefix, MALE_ or FEMALE_, and MaskRes reads
 * it back from that prefix. Voice ids run 1 to 8 for the male constants and 9 to 16 for the female
 * ones.
 */
package com.weltezo.android.module.user.pojo;

import androidx.annotation.DrawableRes;

public class Mask {

    public enum MaskRes {
        ;

        public int mId;
        public String mName;
        public String mDesc;
        public @DrawableRes
        int mMaskDrawable;

        MaskRes(int id, String name, String desc, @DrawableRes int drawable) {
            this.mId = id;
            this.mName = name;
            this.mDesc = desc;
            this.mMaskDrawable = drawable;
        }

        /**
         * Classifies by the constant's declared name and not by any field, so renaming a constant
         * without its MALE prefix changes the result. A FEMALE name never matches here because
         * only the start of the name is checked.
         */
        public boolean isMale() {
            return name().startsWith("MALE");
        }

        public boolean isFemale() {
            return name().startsWith("FEMALE");
        }
    }

    public enum Voice {
        /**
         * Arguments are id, display label, then the audio sample URL for that voice.
         */
        MALE_YANGGUANG(1, "阳光", "https://audio-cdn.example/audio/bf/ba/bfba920edd52a4bad0b3e8bb1ec9ca3e.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        MALE_BAQI(2, "霸气", "https://audio-cdn.example/audio/df/f8/dff875e65655da7d6b7fd87f13879665.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        MALE_CANGSANG(3, "沧桑", "https://audio-cdn.example/audio/e1/8f/e18ffb8af573ee04522196862c5beae4.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        MALE_REQING(4, "热情", "https://audio-cdn.example/audio/07/19/0719c451fd5910f0abf1993b47ce921c.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        MALE_NUANNAN(5, "暖男", "https://audio-cdn.example/audio/65/0b/650b0439d358b044afd25fa7ed44c4ff.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        MALE_SHUANGLANG(6, "爽朗", "https://audio-cdn.example/audio/21/28/21287497f00fe515e9a0d588ca507622.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        MALE_YONGLAN(7, "慵懒", "https://audio-cdn.example/audio/db/04/db04632cade8bd276ad3dc15689bac72.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        MALE_RUYA(8, "儒雅", "https://audio-cdn.example/audio/cd/47/cd47622999955e72530779b34f63e5cf.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),

        FEMALE_NVWANG(9, "女王", "https://audio-cdn.example/audio/45/78/457857a5505d9fbb730eca793ac704ba.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        FEMALE_ZHIXING(10, "知性", "https://audio-cdn.example/audio/95/c0/95c0d159e218fe1b5c12fa118b066f40.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        FEMALE_REQING(11, "热情", "https://audio-cdn.example/audio/51/77/517710db4f9dca4d1cc15efd870ef9c7.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        FEMALE_GANLIAN(12, "干练", "https://audio-cdn.example/audio/d1/21/d121b2c6a18510dc495d05c26bb91a8c.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        FEMALE_KONGLING(13, "空灵", "https://audio-cdn.example/audio/f7/eb/f7eb5109c96a3c1c0d36d0d95f907b4a.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        FEMALE_WENNUAN(14, "温暖", "https://audio-cdn.example/audio/bb/43/bb43c1a14847da35c7f1ec3556bb33fc.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        FEMALE_TIANMEI(15, "甜美", "https://audio-cdn.example/audio/d5/13/d5133aa715e95702955dfdf0e88a02a2.mp3?auth_key=AUTH_KEY_PLACEHOLDER"),
        FEMALE_HUOPO(16, "活泼", "https://audio-cdn.example/audio/a1/2a/a12a11102326d26787659f53332574a1.mp3?auth_key=AUTH_KEY_PLACEHOLDER");

        /**
         * These fields are public and non-final, so writing to one changes the shared enum
         * constant for the whole process.
         */
        public int mId;
        public String mVoiceName;
        public String mVoiceUrl;

        Voice(int id, String voiceName, String voiceUrl) {
            this.mId = id;
            this.mVoiceName = voiceName;
            this.mVoiceUrl = voiceUrl;
        }
    }
}
