// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): the stand-in player leaves container parsing to the platform decoder.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
