/*
 * Process-wide cache of parsed Lottie compositions keyed by asset path, held through weak
 * references so an entry disappears once nothing else holds the composition. preload starts
 * asynchronous parsing with LottieCompositionFactory.fromAsset for each path without a live entry
 * and stores the result from the success listener. getComposition returns null until that listener
 * has run or after the composition was collected. QrLottieAnimationView reads it in setAnimation.
 */
package com.weltezo.android.widget.lottie;

import android.content.Context;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 为了避免重复解析json，提升性能和秒播
 */
public class LottieCompositionCache{
    /**
     * ConcurrentHashMap rejects null keys, so a null path makes get or put throw.
     */
    private Map<String, WeakReference<LottieComposition>> compositionCache = new ConcurrentHashMap<>();

    private LottieCompositionCache() {
    }

    public static LottieCompositionCache getInstance() {
        // The nested holder class creates INSTANCE once, when getInstance first runs.
        return CacheHolder.INSTANCE;
    }

    public LottieComposition getComposition(String filePath) {
        final WeakReference<LottieComposition> compositionWeakReference = compositionCache.get(filePath);
        if (compositionWeakReference != null && compositionWeakReference.get() != null) {
            return compositionWeakReference.get();
        }
        return null;
    }

    public void preload(Context context, String... files) {
        for (final String file : files) {
            final WeakReference<LottieComposition> compositionWeakReference = compositionCache.get(file);
            // Only finished, still-reachable entries count, so calling preload again while a parse
            // is running starts another parse.
            if (compositionWeakReference == null || compositionWeakReference.get() == null) {
                LottieCompositionFactory.fromAsset(context, file).addListener(composition -> putComposition(file, composition));
            }
        }

    }

    private void putComposition(String file, LottieComposition composition) {
        final WeakReference<LottieComposition> old = compositionCache.put(file, new WeakReference<>(composition));
    }


    private static class CacheHolder {
        private static LottieCompositionCache INSTANCE = new LottieCompositionCache();
    }

}
