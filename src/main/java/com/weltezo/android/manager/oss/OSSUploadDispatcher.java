/*
 * Singleton hub that delivers upload progress, success and failure to OSSUploadListener instances,
 * and token or auth errors to OSSStateListener instances. Each public dispatch method wraps its
 * private notify loop in post. If the caller is already on the main thread, post runs the loop at
 * once; otherwise it hands the loop to AppGlobals.runOnMainThread, so listeners are called on the
 * main looper. Both listener lists are copy-on-write, so each loop iterates a snapshot, and a
 * listener may add or remove listeners while it is being notified.
 */
package com.weltezo.android.manager.oss;

import android.os.Looper;

import com.draratro.android.app.AppGlobals;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 接受 OSS 结果的回调
 */
public class OSSUploadDispatcher {

    private static OSSUploadDispatcher instance;

    /**
     * 上传进度监听
     */
    private final CopyOnWriteArrayList<OSSUploadListener> uploadListeners = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList<OSSStateListener> stateListeners = new CopyOnWriteArrayList<>();

    private OSSUploadDispatcher() {

    }

    public static OSSUploadDispatcher getInstance() {
        if (instance == null) {
            synchronized (OSSUploadDispatcher.class) {
                if (instance == null) {
                    instance = new OSSUploadDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Adds specified uploadListener to this dispatcher
     *
     * @param uploadListener Handlers which should be added.
     */
    public synchronized void addUploadListener(
            final OSSUploadListener uploadListener) {
        if (uploadListener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }

        // The contains check and the add both run under the dispatcher's monitor, so two threads
        // adding the same listener still store it once; a duplicate is ignored silently.
        if (uploadListeners.contains(uploadListener)) {
            return;
        }

        uploadListeners.add(uploadListener);
    }

    public synchronized void removeUploadListener(
            final OSSUploadListener uploadListener) {
        if (uploadListener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }

        // Removing a listener that was never added does nothing.
        uploadListeners.remove(uploadListener);
    }

    /**
     * Adds specified stateListener to this dispatcher
     *
     * @param stateListener Handlers which should be added.
     */
    public synchronized void addStateListener(
            final OSSStateListener stateListener) {
        if (stateListener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }

        if (stateListeners.contains(stateListener)) {
            return;
        }

        stateListeners.add(stateListener);
    }

    public synchronized void removeStateListener(
            final OSSStateListener stateListener) {
        if (stateListener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }

        stateListeners.remove(stateListener);
    }


    public void dispatchProgress(final OSSUploadInfo info, final long currentSize, final long totalSize) {
        // The arguments are captured in the lambda, so a progress event reported on a background
        // thread reaches the main thread later, still carrying the sizes it had when it was
        // reported.
        post(() -> notifyProgress(info, currentSize, totalSize));
    }

    private void notifyProgress(OSSUploadInfo info, long currentSize, long totalSize) {
        for (OSSUploadListener listener : uploadListeners) {
            listener.onProgress(info, currentSize, totalSize);
        }
    }

    public void dispatchSuccess(OSSUploadInfo info) {
        post(() -> notifySuccess(info));
    }

    private void notifySuccess(OSSUploadInfo ossUploadInfo) {
        for (OSSUploadListener listener : uploadListeners) {
            listener.onSuccess(ossUploadInfo);
        }
    }

    public void dispatchFailure(OSSUploadInfo info, OSSException e) {
        post(() -> notifyFailure(info, e));
    }

    private void notifyFailure(OSSUploadInfo ossUploadInfo, OSSException e) {
        for (OSSUploadListener listener : uploadListeners) {
            listener.onFailure(ossUploadInfo, e);
        }
    }

    /**
     * Goes only to state listeners; upload listeners never see these errors.
     */
    public void dispatchError(OSSException exception) {
        post(() -> notifyError(exception));
    }

    private void notifyError(OSSException exception) {
        for (OSSStateListener listener : stateListeners) {
            listener.onFailure(exception);
        }
    }

    private void post(Runnable runnable) {
        // Comparing loopers shows whether the caller is on the main thread; a main-thread caller
        // has its listeners run synchronously, before dispatch returns.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            AppGlobals.runOnMainThread(runnable);
        }
    }

}
