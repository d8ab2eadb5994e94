/*
 * Keeps local copies of media in a media_map folder under the app cache directory, each named by
 * the hash code of its source URL. cacheFile stores a file there on a worker thread by copying or
 * moving it, and getCachedPath finds it again from the same URL. Both derive the name through
 * hashKey, so a lookup only matches a URL that was passed to cacheFile exactly.
 */
package com.au.callevex;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.weltezo.android.util.FileUtils;

import java.io.File;

public class MediaCache {

    private Context context;

    public MediaCache(Context context){
        this.context = context;
    }

    @WorkerThread
    public void cacheFile(String url, String file, int type) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(file)) {
            return;
        }

        File src = new File(file);

        if (!src.exists() || !src.isFile()) {
            return;
        }

        String key = hashKey(url);

        File mediaMapDir = getCacheFolder(context);

        // A regular file sitting on the folder's path is deleted so that mkdirs can create the
        // directory in its place.
        if (mediaMapDir.isFile()) {
            mediaMapDir.delete();
        }

        if (!mediaMapDir.exists() && !mediaMapDir.mkdirs()) {
            return;
        }

        try {
            File dst = new File(mediaMapDir, key);

            // type 1 always copies; otherwise files inside the app's own storage are moved
            if (type == 1 || !isInAppCache(src)) {
                // copy under a temporary name first so dst only ever appears complete
                File tmp = File.createTempFile("tmp_" + key, null, mediaMapDir);
                FileUtils.copyFile(src, tmp, true);
                if (!tmp.renameTo(dst)) {
                    tmp.delete();
                }
            } else {
                // Files already under the app's data directory are moved rather than copied; if
                // this rename fails, the source stays where it is and nothing is cached.
                src.renameTo(dst);
            }
        } catch (Throwable ig) {
            // Every failure ends here and is only printed, so callers cannot tell whether caching
            // happened.
            ig.printStackTrace();
        }
    }

    public  String  getCachedPath(String mediaUrl){

        if(TextUtils.isEmpty(mediaUrl)){
            return "";
        }


        File mediaMap = getCacheFolder(context);

        File cachedFile = new File(mediaMap, hashKey(mediaUrl));

        if(cachedFile.exists()){
            return cachedFile.getAbsolutePath();
        }

        return "";
    }

    public static File getCacheFolder(Context context){
        return new File(context.getCacheDir(), "media_map");
    }

    private String hashKey(String url){
        return String.valueOf(url.hashCode());
    }

    /**
     * Compares against the parent of the cache directory, so any file under that parent counts as
     * in-app, not only files under cache.
     */
    private boolean isInAppCache(File file){
        String cacheParent = context.getCacheDir().getParent();
        return file.getAbsolutePath().startsWith(cacheParent);
    }



}
