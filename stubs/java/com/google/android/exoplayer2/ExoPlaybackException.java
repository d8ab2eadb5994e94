// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): an error that stopped playback.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
