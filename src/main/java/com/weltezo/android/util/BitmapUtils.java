/*
 * Converts, decodes and blurs bitmaps. Drawables are drawn onto a new bitmap of their intrinsic
 * size. decodeBounds and calculateInSampleSize form a two-step sized decode: first read only the
 * dimensions, then pick a power-of-two sample factor. The asset and file loaders decode whole
 * images and return null on failure. blurBitmap shrinks the image, darkens it with a translucent
 * color and runs RenderScript's intrinsic blur on the result.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class BitmapUtils {

    /**
     * 将Drawable转化为Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Any drawable not reported opaque gets ARGB_8888, so transparency survives; only opaque
        // ones get the smaller RGB_565. A drawable without an intrinsic size reports -1, which
        // createBitmap rejects with an exception.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into whatever bounds it had,
        // possibly empty ones.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static BitmapFactory.Options decodeBounds(InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills the out
        // fields. The stream has been read by then, so a later pixel decode needs a new or reset
        // stream.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        AppLogger.debug("option width:" + options.outWidth + ", height:" + options.outHeight
                + ", config:" + options.inPreferredConfig);
        return options;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth,
                                            int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Example: a 4000x3000 image with a 1000x1000 target halves to 2000x1500. With
        // inSampleSize 1, both 2000>1000 and 1500>1000, so it doubles to 2. With 2, 1500/2=750 is
        // not above 1000, so the loop stops. The result is 2, decoding to 2000x1500. The loop
        // always leaves both decoded sides above the target.
        if (height > reqHeight || width > reqWidth) {
            // 取宽高的一半
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;
            // 取一半宽高仍大于目标宽高时，inSampleSize 按 2 的幂增大
            while (heightRatio / inSampleSize > reqHeight
                    && widthRatio / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 加载本地资源图片
     */
    public static Bitmap loadAssetBitmap(String path) {
        Bitmap bitmap = null;
        InputStream is = null;
        // A missing asset or any other error is printed and yields null; the stream is closed in
        // every case.
        try {
            is = AppGlobals.getAppContext().getAssets().open(path);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            FileUtils.closeQuietly(is);
        }
        return bitmap;
    }

    /**
     * 加载文件系统图片
     */
    public static Bitmap loadFileBitmap(File file) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            // A missing file throws and is caught; data BitmapFactory cannot decode makes
            // decodeStream return null. Both end with a null result.
            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            FileUtils.closeQuietly(fis);
        }
        return bitmap;
    }

    /**
     * 高斯模糊
     * @param bitmap 圖片
     * @param radius 模糊的强度
     * @param scale 圖片縮放比例
     * @return 模糊後的圖片
     */
    public static Bitmap blurBitmap(Context context, @NotNull Bitmap bitmap, int radius, float scale) {

        // 縮小图片
        int width = (int) (bitmap.getWidth() * scale);
        int height = (int) (bitmap.getHeight() * scale);

        // Example: scale 0.25 on an 800x600 bitmap gives 200x150. The int casts truncate, so a
        // scale that leaves a side at 0 makes createBitmap throw.
        Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), null);
        // black_30_p is drawn over the whole scaled image before the blur, so the returned bitmap
        // is both darkened and blurred.
        canvas.drawColor(context.getResources().getColor(R.color.black_30_p));

        // 模糊结果写回缩小后的图片
        Bitmap blurBitmap = scaledBitmap;

        // Each call creates its own RenderScript context and destroys it below.
        RenderScript rs = RenderScript.create(context);

        Allocation overlayAlloc = Allocation.createFromBitmap(rs, scaledBitmap);

        Allocation blurOutput = Allocation.createTyped(rs, overlayAlloc.getType());

        // ScriptIntrinsicBlur accepts radii above 0 and up to 25; other values make setRadius
        // throw.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blur.setInput(overlayAlloc);

        // Set the blur radius
        blur.setRadius(radius);

        // Perform the blur
        blur.forEach(blurOutput);

        // Copy the final bitmap created by the out Allocation to the outBitmap
        blurOutput.copyTo(blurBitmap);

        // The result was copied into scaledBitmap, which is what gets returned. The input bitmap
        // is only read from and stays unchanged.
        rs.destroy();

        return blurBitmap;
    }
}
