/*
 * Playable that exposes one local audio file path as its url, under the fixed name audioRecord.
 */
package com.draratro.android.voicemsg;

import com.draratro.android.player.BasePlayable;

public class VoiceMsgPlayable extends BasePlayable {

    private String path;

    public VoiceMsgPlayable(String path) {
        this.path = path;
    }

    @Override
    public String url() {
        return path;
    }

    @Override
    public String name() {
        return "audioRecord";
    }
}
