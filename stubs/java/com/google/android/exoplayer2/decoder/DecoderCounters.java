// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): decoder statistics handed to audio listeners.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
    public int decoderInitCount;
    public int decoderReleaseCount;
}
