// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): Uris that name an app raw resource.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class RawResourceDataSource {

    public static final String RAW_RESOURCE_SCHEME = "rawresource";

    private RawResourceDataSource() {
    }

    public static Uri buildRawResourceUri(int rawResourceId) {
        return Uri.parse(RAW_RESOURCE_SCHEME + ":///" + rawResourceId);
    }
}
