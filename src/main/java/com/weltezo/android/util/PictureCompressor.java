/*
 * Turns a list of image files into copies in a cache directory and describes each copy by path,
 * pixel size and byte length. Each copy is named after FileUtils.getMd5 of the source plus the
 * source's extension. An image that fits within maxWidth by maxHeight is copied unchanged. A
 * larger one is decoded with subsampling, scaled to fit and written as JPEG at the clamped
 * quality. A picture that fails at any step is skipped, so the list keeps input order but can be
 * shorter than the input.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.au.beldelix.debug.Asserts;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.PictureDesc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureCompressor {

    public List<PictureDesc> compressPictures(Context context, List<String> originPicPathList,
                                              int maxWidth, int maxHeight, int quality, String cachePath) {
        // Bounds that are not positive trip the assertion and return null rather than an empty
        // list.
        if (!(maxWidth > 0 && maxHeight > 0)) {
            Asserts.assertTrue(false);
            return null;
        }
        List<PictureDesc> descList = null;
        // Quality is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        quality = Math.max(0, Math.min(quality, 100));
        FileUtils.ensureDirectory(cachePath);

        descList = new ArrayList<>();
        for (String path : originPicPathList) {
            String md5File;
            File copiedFile;
            FileInputStream fileInputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                File srcFile = new File(path);
                // ext keeps everything from the last dot: photo.v2.png gives .png, and a name
                // without a dot gives an empty string.
                String ext = "";
                String name = srcFile.getName();
                if (!TextUtils.isEmpty(name) && name.contains(".")) {
                    ext = name.substring(name.lastIndexOf("."));
                }

                md5File = FileUtils.getMd5(srcFile);

                copiedFile = new File(cachePath, md5File + ext);
                fileInputStream = new FileInputStream(srcFile);

                /** decode options */
                BitmapFactory.Options options = BitmapUtils.decodeBounds(fileInputStream);
                // Only an image that exceeds the box on either side is resampled; one that fits
                // both ways is copied byte for byte.
                if (options.outWidth > maxWidth || options.outHeight > maxHeight) {
                    // The smaller ratio keeps the aspect and fits both sides: 4000x3000 into
                    // 2000x2000 gives min(0.5, 0.667) = 0.5, so 2000x1500.
                    float scale = Math.min((float) maxWidth / options.outWidth, (float) maxHeight / options.outHeight);

                    int width = (int) (options.outWidth * scale);
                    int height = (int) (options.outHeight * scale);

                /** decode bitmap */
                    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, width, height);
                    options.inJustDecodeBounds = false;

                    // The first stream was already read for the bounds, so it is closed and a new
                    // one is opened to decode from the start of the file.
                    FileUtils.closeQuietly(fileInputStream);
                    fileInputStream = new FileInputStream(srcFile);

                    Bitmap sourceBitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                    if (sourceBitmap != null) {
                        /** scaled bitmap */
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, false);
                        sourceBitmap.recycle();
                        AppLogger.info("formatted, width:" + scaledBitmap.getWidth() + ", height:"
                                + scaledBitmap.getHeight() + ", quality:" + quality);

                        fileOutputStream = new FileOutputStream(copiedFile);
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
                        scaledBitmap.recycle();

                        FileUtils.closeQuietly(fileOutputStream);
                        fileOutputStream = null;
                        descList.add(new PictureDesc(copiedFile.getAbsolutePath(),
                                width, height, copiedFile.length()));
                    } else {
                        AppLogger.warn("decode bitmap failed:" + path);
                    }
                } else {
                    AppLogger.info("copied:" + copiedFile);
                    FileUtils.copyFile(srcFile, copiedFile);

                    descList.add(new PictureDesc(copiedFile.getAbsolutePath(),
                            options.outWidth, options.outHeight, copiedFile.length()));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeQuietly(fileInputStream);
                FileUtils.closeQuietly(fileOutputStream);
            }
        }
        return descList;
    }
}
