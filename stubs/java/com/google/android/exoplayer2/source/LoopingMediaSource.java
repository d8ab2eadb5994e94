// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): repeats its source without end.
package com.google.android.exoplayer2.source;

import java.util.List;

public final class LoopingMediaSource extends BaseMediaSource {

    private final MediaSource source;

    public LoopingMediaSource(MediaSource source) {
        this.source = source;
    }

    @Override
    public void collectItems(List<ExtractorMediaSource> items) {
        source.collectItems(items);
    }

    @Override
    public boolean isLooping() {
        return true;
    }

    @Override
    public void dispatch(EventDispatch event) {
        super.dispatch(event);
        source.dispatch(event);
    }
}
