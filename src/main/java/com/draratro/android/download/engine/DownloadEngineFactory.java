package com.draratro.android.download.engine;

import com.draratro.android.download.ForegroundDetector;

/**
 * Creates the engine for each task type of DownloadManager2: 0 foreground, 1 background, 2 keep-alive.
 */
public interface DownloadEngineFactory {

    DownloadEngine createForegroundEngine(ForegroundDetector foregroundDetector);

    DownloadEngine createBackgroundEngine(ForegroundDetector foregroundDetector);

    DownloadEngine createKeepAliveEngine(ForegroundDetector foregroundDetector);
}
