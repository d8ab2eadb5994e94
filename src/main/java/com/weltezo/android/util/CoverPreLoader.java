/*
 * Preloads cover images into Glide's cache for a fragment, keeping a bounded queue of pending URLs
 * and a map of loads in flight. enqueue skips empty URLs, URLs already on disk and URLs already
 * queued, and keeps at most 20 queued. preloadNext starts low-priority loads while the in-flight
 * count is below a limit set by how long the last remote load took. Each load that finishes or
 * fails frees its slot, clears its Glide target on the main thread and calls preloadNext again. In
 * this way the queue drains by chaining completions, and it stops once the fragment has been
 * collected.
 */
package com.weltezo.android.util;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.util.cache.ImageCacheUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 封面预加载器
 */
public class CoverPreLoader {
    /**
     * Oldest URL at the head; enqueue drops from the head once 20 are waiting.
     */
    private final Queue<String> pendingUrls = new LinkedList<>();
    /**
     * Maps each URL to its running Target. Its size is the in-flight count compared against
     * getConcurrencyLimit.
     */
    private final ConcurrentHashMap<String, Target<Bitmap>> loadingTargets = new ConcurrentHashMap<>();
    /**
     * While true, preloadNext starts nothing and leaves pendingUrls as they are.
     */
    private boolean paused;
    /**
     * Held weakly, so the loader does not keep the fragment alive; once it is gone, enqueue and
     * preloadNext do nothing.
     */
    private WeakReference<Fragment> fragmentRef;

    public CoverPreLoader(Fragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    protected boolean isAttached() {
        return fragmentRef.get() != null;
    }

    private Target<Bitmap> buildPreloadTarget(String url, RequestListener<Bitmap> listener) {
        Fragment fragment = fragmentRef.get();
        // Uses the activity's Glide manager while the fragment still has an activity, and the
        // application-wide manager otherwise.
        RequestManager manager = fragment != null
                && fragment.getActivity() != null ?
                Glide.with(fragment.getActivity()) :
                Glide.with(AppGlobals.getAppContext());

        // submit starts the load without a view. The returned target holds the result until it is
        // cleared.
        return manager.asBitmap()
                .apply(RequestOptions.priorityOf(Priority.LOW))
                .load(url)
                .listener(listener)
                .submit();
    }

    /**
     * Milliseconds taken by the most recent remote load; 0 until one finishes.
     */
    private long lastLoadDuration;

    /**
     * Example: a last remote load of 250 ms allows 3 parallel loads, and 450 ms allows 2. A value
     * of 0 (none measured yet) or 800 ms allows 1.
     */
    private int getConcurrencyLimit() {
        if (lastLoadDuration > 0
                && lastLoadDuration <= 300) {
            return 3;
        } else if (300 < lastLoadDuration
                && lastLoadDuration <= 600) {
            return 2;
        } else {
            return 1;
        }
    }

    private void preloadNext() {
        if (paused) {
            AppLogger.debug("CoverPreLoader" + getFragmentName() + " next exit by paused, remaining " + pendingUrls.size());
            return;
        }

        if (!isAttached()) {
            return;
        }

        // The limit is reread on each pass, so a new timing from a finished load takes effect on
        // the next call.
        while (!pendingUrls.isEmpty()
                && loadingTargets.size() < getConcurrencyLimit()) {
            String url = pendingUrls.poll();

            // A URL already in flight is dropped from the queue rather than loaded twice.
            if (loadingTargets.containsKey(url)) {
                continue;
            }

            long preloadStartTime = SystemClock.elapsedRealtime();
            Target<Bitmap> target = buildPreloadTarget(url, new RequestListener<Bitmap>() {
                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    AppLogger.debug("CoverPreLoader," + getFragmentName()
                            + " preload " + dataSource + " succ, remaining " + pendingUrls.size()
                            + ", url:" + url);
                    // Only REMOTE loads update lastLoadDuration, so cache hits leave the
                    // concurrency limit as it was.
                    if (DataSource.REMOTE == dataSource && preloadStartTime > 0) {
                        lastLoadDuration = SystemClock.elapsedRealtime() - preloadStartTime;
                    }
                    // The slot is freed before preloadNext so the next URL can start, and the
                    // target is cleared so the bitmap goes back to Glide. Failures do the same below.
                    loadingTargets.remove(url);
                    AppGlobals.runOnMainThread(() -> Glide.with(AppGlobals.getAppContext()).clear(target));
                    preloadNext();
                    // Returning false lets Glide go on to hand the resource to the target as
                    // usual.
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    AppLogger.warn("CoverPreLoader" + getFragmentName()
                            + " preload failed, remaining " + pendingUrls.size());
                    loadingTargets.remove(url);
                    AppGlobals.runOnMainThread(() -> Glide.with(AppGlobals.getAppContext()).clear(target));
                    preloadNext();
                    return false;
                }
            });
            // A target is tracked only if its request is still running. A load whose listener
            // already ran before this line therefore leaves no stale entry holding a slot.
            Request request = target.getRequest();
            if (request != null && request.isRunning()) {
                loadingTargets.put(url, target);
            }
        }
    }

    public void enqueue(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!isAttached()) {
            return;
        }

        // 判断是否已经有缓存
        if (ImageCacheUtils.getDiskCacheFile(AppGlobals.getApplication(), url) != null) {
            return;
        }

        if (!pendingUrls.contains(url)) {
            // 超出队列大小，清理掉前面队列
            while (pendingUrls.size() >= 20) {
                pendingUrls.poll();
            }

            pendingUrls.add(url);
            preloadNext();
        } else {
            AppLogger.warn("CoverPreLoader" + getFragmentName() + " already exist:" + url);
        }
    }

    private String getFragmentName() {
        return isAttached() && fragmentRef.get() != null ?
                fragmentRef.get().getClass().getSimpleName() :
                "";
    }
}
