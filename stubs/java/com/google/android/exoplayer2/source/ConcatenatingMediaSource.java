// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): plays its sources one after another.
package com.google.android.exoplayer2.source;

import java.util.List;

public final class ConcatenatingMediaSource extends BaseMediaSource {

    private final MediaSource[] sources;

    public ConcatenatingMediaSource(MediaSource... sources) {
        this.sources = sources.clone();
    }

    @Override
    public void collectItems(List<ExtractorMediaSource> items) {
        for (MediaSource source : sources) {
            source.collectItems(items);
        }
    }

    @Override
    public void dispatch(EventDispatch event) {
        super.dispatch(event);
        for (MediaSource source : sources) {
            source.dispatch(event);
        }
    }
}
