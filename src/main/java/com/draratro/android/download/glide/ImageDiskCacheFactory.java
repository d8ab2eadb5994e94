package com.draratro.android.download.glide;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.draratro.android.log.AppLogger;

import java.io.File;

public class ImageDiskCacheFactory extends DiskLruCacheFactory {

    /**
     * Static, so it holds the cache from the latest build() of any instance. getCache() returns
     * null until some instance has built.
     */
    private static DiskCache cache;

    public ImageDiskCacheFactory(Context context) {
        // Defaults to the subdirectory image_manager_disk_cache and the library's default disk
        // cache size.
        this(context, "image_manager_disk_cache", DiskCache.Factory.DEFAULT_DISK_CACHE_SIZE);
    }

    /**
     * Initializes the disk cache to be stored in the internal cache directory, in a child directory with the given name,
     * and of the given disk size in bytes.
     *
     * @param context    A context
     * @param cacheName  The name of the directory to put the cache in.
     * @param diskCacheSize The size of the disk cache in bytes.
     */
    public ImageDiskCacheFactory(final Context context, final String cacheName, long diskCacheSize) {
        super(new CacheDirectoryGetter() {

            @Override
            public File getCacheDirectory() {
                File cacheDirectory = context.getCacheDir();
                // With no app cache dir the getter returns null. With a null cacheName the cache
                // sits directly in the cache dir.
                if (cacheDirectory == null) {
                    return null;
                }
                if (cacheName != null) {
                    return new File(cacheDirectory, cacheName);
                }
                return cacheDirectory;
            }
        }, diskCacheSize);
    }


    public static DiskCache getCache() {
        return cache;
    }

    @Override
    public DiskCache build() {
        AppLogger.debug("DiscCacheFactory.build called");
        cache = super.build();
        return cache;
    }
}
