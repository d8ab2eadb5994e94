/*
 * Reports whether the app is in the foreground; DownloadManager2 passes one to each engine factory
 * method.
 */
package com.draratro.android.download;

public interface ForegroundDetector {
    boolean isAppForeground();
}
