/*
 * Wraps a local audio path as a player item: the path is handed out as the playback URL, and the
 * name is fixed.
 */
package com.draratro.android.edit.pojo;

import com.draratro.android.player.BasePlayable;

public class AudioArticlePlayable extends BasePlayable {
    private String audioPath;

    public AudioArticlePlayable(String audioPath) {
        this.audioPath = audioPath;
    }

    @Override
    public String url() {
        return audioPath;
    }

    @Override
    public String name() {
        return "audioRecord";
    }
}
