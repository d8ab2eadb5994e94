// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): one media file, read through a DataSource.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.List;

public final class ExtractorMediaSource extends BaseMediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final EventListener eventListener;
    private final Handler eventHandler;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    public Uri getUri() {
        return uri;
    }

    public DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }

    /** Reports a load error to the listener given at construction, if any. */
    public void notifyLoadError(IOException error) {
        if (eventListener != null) {
            if (eventHandler != null) {
                eventHandler.post(() -> eventListener.onLoadError(error));
            } else {
                eventListener.onLoadError(error);
            }
        }
    }

    @Override
    public void collectItems(List<ExtractorMediaSource> items) {
        items.add(this);
    }
}
