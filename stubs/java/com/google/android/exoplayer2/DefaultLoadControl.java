// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): buffering policy over an allocator.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

public class DefaultLoadControl implements LoadControl {

    public DefaultLoadControl(DefaultAllocator allocator) {
    }
}
