// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): the description of a media format (here only what the stand-in player knows).
package com.google.android.exoplayer2;

public final class Format {

    public final String sampleMimeType;

    public Format(String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }

    @Override
    public String toString() {
        return "Format(" + sampleMimeType + ")";
    }
}
