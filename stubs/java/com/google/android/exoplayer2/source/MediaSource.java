// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): a playlist item, or a composition of items.
package com.google.android.exoplayer2.source;

import android.os.Handler;

import java.util.List;

public interface MediaSource {

    /** Identifies one played period (one item of the flattened playlist). */
    final class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }
    }

    void addEventListener(Handler handler, MediaSourceEventListener eventListener);

    /** Appends the playable items of this source, in order, to items. */
    void collectItems(List<ExtractorMediaSource> items);

    /** Whether the player starts over after the last item. */
    boolean isLooping();

    /** Tells every listener added to this source (and the sources it holds) of an event. */
    void dispatch(EventDispatch event);

    interface EventDispatch {
        void send(MediaSourceEventListener listener);
    }
}
