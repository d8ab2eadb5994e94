// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): the buffer allocator settings.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
