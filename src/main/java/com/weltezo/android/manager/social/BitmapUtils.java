/*
 * Static helpers that encode a Bitmap as PNG bytes, write it to a PNG file, and check whether a
 * package is installed. Failures are logged and turned into a null or false return instead of
 * being thrown.
 */
package com.weltezo.android.manager.social;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils
{

    public static byte[] toPngBytes(Bitmap bitmap, boolean needRecycle)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        // Recycling is possible here because compress has already written the data into the
        // stream; the bitmap must not be used afterwards when needRecycle is true.
        if (needRecycle) bitmap.recycle();
        byte[] bytes = outputStream.toByteArray();
        try
        {
            outputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return bytes;
    }


    public static boolean isPackageInstalled(Context context, String target)
    {
        if (context == null || TextUtils.isEmpty(target))
        {
            return false;
        }
        try
        {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(target, 0);
            // An unknown package makes getPackageInfo throw, and the catch turns that into false.
            if (packageInfo != null)
            {
                return true;
            }
        }
        catch (Exception ignored)
        {

        }
        return false;
    }


    public static File saveToFile(Bitmap bitmap, String filePath)
    {
        FileOutputStream fileOutputStream = null;
        try
        {
            fileOutputStream = new FileOutputStream(filePath);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            // The File object is built only after compress returns, and the stream is closed in
            // finally whether the write succeeded or not.
            return new File(filePath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
