package com.draratro.android.download.glide;

import com.draratro.android.download.ForegroundDetector;
import com.draratro.android.download.engine.DownloadEngine;
import com.draratro.android.download.engine.DownloadEngineFactory;

/**
 * Every engine is a ForegroundTaskManager, which keeps its tasks running when the app goes to
 * the background.
 */
public class GlideEngineFactory implements DownloadEngineFactory {

    @Override
    public DownloadEngine createForegroundEngine(ForegroundDetector foregroundDetector) {
        return new ForegroundTaskManager(foregroundDetector);
    }

    @Override
    public DownloadEngine createBackgroundEngine(ForegroundDetector foregroundDetector) {
        return new ForegroundTaskManager(foregroundDetector);
    }

    @Override
    public DownloadEngine createKeepAliveEngine(ForegroundDetector foregroundDetector) {
        return new ForegroundTaskManager(foregroundDetector);
    }
}
