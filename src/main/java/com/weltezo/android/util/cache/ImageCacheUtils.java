/*
 * Reads images from local storage without any network fetch. loadBitmap returns null for an empty
 * URL and decodes from assets when the URL uses the asset prefix. Otherwise it asks
 * getDiskCacheFile for the file stored in the disk cache, looking it up under
 * DataCacheKey(GlideUrl(url), EmptySignature), and decodes that file if it exists.
 * loadScaledBitmap then centre-crops the result to the requested size using Glide's bitmap pool.
 */
package com.weltezo.android.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.weltezo.android.util.BitmapUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.download.glide.ImageDiskCacheFactory;

import java.io.File;

public class ImageCacheUtils {
    public static Bitmap loadScaledBitmap(Context context, String imageUrl, int width, int height) {
        Bitmap bitmap = loadBitmap(context, imageUrl);
        // A width or height of zero or below skips cropping, and the bitmap is returned at its
        // decoded size.
        if (bitmap != null && width > 0 && height > 0) {
            Bitmap scaledBt = TransformationUtils.centerCrop(Glide.get(AppGlobals.getAppContext()).getBitmapPool(), bitmap, width, height);
            // centerCrop can hand back the input itself. The original is recycled only when a
            // distinct bitmap came back, so the returned one is never recycled.
            if (scaledBt != null && scaledBt != bitmap) {
                bitmap.recycle();
                return scaledBt;
            }
        }
        return bitmap;
    }

    public static Bitmap loadBitmap(Context context, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        if (imageUrl.startsWith("file:///android_asset/")) {
            // The asset prefix is removed, leaving a path relative to the assets folder.
            return BitmapUtils.loadAssetBitmap(imageUrl.replace("file:///android_asset/", ""));
        }
        File file = getDiskCacheFile(context, imageUrl);

        if (file != null && file.exists()) {
            return BitmapUtils.loadFileBitmap(file);
        }
        return null;
    }

    public static File getDiskCacheFile(Context context, String imageUrl) {
        if (context == null || TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        try {
            Key sourceKey = new GlideUrl(imageUrl);
            // A file is found only if the entry was stored under an equal key: the same URL and
            // the empty signature.
            Key key = new DataCacheKey(sourceKey, com.bumptech.glide.signature.EmptySignature.obtain());
            DiskCache cache = ImageDiskCacheFactory.getCache();
            return cache != null ? cache.get(key) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
