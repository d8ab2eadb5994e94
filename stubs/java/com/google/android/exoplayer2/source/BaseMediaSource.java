// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): keeps the event listeners of a source.
package com.google.android.exoplayer2.source;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMediaSource implements MediaSource {

    private final List<Handler> handlers = new ArrayList<>();
    private final List<MediaSourceEventListener> listeners = new ArrayList<>();

    @Override
    public final void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
        handlers.add(handler);
        listeners.add(eventListener);
    }

    @Override
    public void dispatch(EventDispatch event) {
        for (int i = 0; i < listeners.size(); i++) {
            MediaSourceEventListener listener = listeners.get(i);
            Handler handler = handlers.get(i);
            if (handler == null || handler.getLooper().isCurrentThread()) {
                event.send(listener);
            } else {
                handler.post(() -> event.send(listener));
            }
        }
    }

    @Override
    public boolean isLooping() {
        return false;
    }
}
