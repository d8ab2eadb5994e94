// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): supplies the audio processors the player runs decoded audio through.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.audio.AudioProcessor;

public class DefaultRenderersFactory implements RenderersFactory {

    protected final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    protected AudioProcessor[] buildAudioProcessors() {
        return new AudioProcessor[0];
    }
}
