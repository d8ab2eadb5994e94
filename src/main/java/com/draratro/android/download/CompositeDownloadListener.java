/*
 * Sends every download event to each listener in its list, in list order, so a single task slot
 * can serve several observers. Each callback is wrapped on its own, which means a listener that
 * throws neither stops the listeners after it nor reaches the caller. DownloadTask.addListener
 * creates one of these when a second listener is attached.
 */
package com.draratro.android.download;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 为单个下载任务提供多个监听对象的组合监听器
 */
class CompositeDownloadListener implements DownloadListener {
    /**
     * The list is copy-on-write, so each loop walks a snapshot. A listener can remove itself
     * during its own callback, as DownloadManager2's listener does, without raising
     * ConcurrentModificationException.
     */
    private List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    public CompositeDownloadListener(DownloadListener... listeners) {
        // The constructor does not filter out nulls or duplicates. Null entries are skipped at
        // dispatch time.
        this.listeners.addAll(Arrays.asList(listeners));
    }

    public void addListener(DownloadListener listener) {
        if (listener == null) {
            return;
        }
        // Duplicates are detected through equals, so the same listener is never called twice for
        // one event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    @Override
    public void onTaskStart(DownloadTask task) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                // Catching Throwable lets the remaining listeners still receive the event after
                // one of them fails.
                try {
                    listener.onTaskStart(task);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTaskPaused(DownloadTask task) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskPaused(task);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onTaskStop(DownloadTask task) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskStop(task);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onTaskSuccess(DownloadTask task) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskSuccess(task);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onTaskFailed(DownloadTask task, Throwable e) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskFailed(task, e);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onProgress(DownloadTask task, float percent) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onProgress(task, percent);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
