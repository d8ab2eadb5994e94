/*
 * Wraps java.io and Android storage calls so callers get a plain result instead of handling every
 * failure. Many helpers treat a null or missing path as an ordinary answer. writeFile, copyFile
 * and createFileIfAbsent create parent directories first. Streams are closed through closeQuietly
 * in finally blocks. Reading and copying share copyStream's 8 KB loop. getExternalDir,
 * getFilesSubDir and unzip also create their directories through ensureDirectory.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import com.draratro.android.app.AppGlobals;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and directory helpers.
 */
public class FileUtils {

    /**
     * Compared against the lowercased extension, so entries must stay lowercase.
     */
    private static final String[] IMAGE_EXTENSIONS = {"png", "jpg", "jpeg", "gif", "webp"};
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg"};

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * Deletes a file, or a directory with everything in it. True when nothing is left.
     */
    public static boolean deleteRecursively(File file) {
        // A missing file counts as deleted, so repeated calls return true.
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            // listFiles can return null, for example for an unreadable directory; then only the
            // delete below is tried, and it fails if the directory still holds entries.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        // The children's results are not checked here; a directory can only be deleted once it is
        // empty, so its own delete reports whether the whole tree went.
        return file.delete();
    }

    public static boolean deleteRecursively(String path) {
        return TextUtils.isEmpty(path) || deleteRecursively(new File(path));
    }

    /**
     * Makes the directory when it is missing; a plain file in its place is replaced.
     */
    public static boolean ensureDirectory(File dir) {
        if (dir.isDirectory()) {
            return true;
        }
        // A plain file with the directory's name would make mkdirs fail, so it is removed first;
        // the result of that delete is not checked.
        if (dir.exists()) {
            dir.delete();
        }
        // mkdirs also creates missing parents and returns false if the directory could not be
        // made.
        return dir.mkdirs();
    }

    public static boolean ensureDirectory(String path) {
        return ensureDirectory(new File(path));
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Size in bytes, 0 for a missing file.
     */
    public static long getSize(File file) {
        return file != null && file.exists() ? file.length() : 0;
    }

    public static long getSize(String path) {
        return TextUtils.isEmpty(path) ? 0 : getSize(new File(path));
    }

    /**
     * Free bytes on the storage that holds the path. The path itself need not exist yet; its
     * nearest existing parent is measured.
     */
    public static long getSpaceForPath(String path) {
        File file = new File(path);
        // For example, with /sdcard/app/new/a.txt and only /sdcard/app present, the loop stops at
        // /sdcard/app and that volume is measured.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        // Only a relative path with no existing ancestor runs out of parents and gets 0.
        if (file == null) {
            return 0;
        }
        try {
            return new StatFs(file.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            // StatFs throws IllegalArgumentException for a path it cannot stat;
            // File.getUsableSpace is the fallback measure.
            return file.getUsableSpace();
        }
    }

    /**
     * The app's external files directory of that type, or files/type when external storage is not
     * available.
     */
    public static File getExternalDir(String type) {
        Context context = AppGlobals.getAppContext();
        File dir = null;
        if (isExternalStorageMounted()) {
            dir = context.getExternalFilesDir(type);
        }
        if (dir == null) {
            dir = new File(context.getFilesDir(), type);
        }
        // The result of ensureDirectory is ignored, so the returned directory may still not exist.
        ensureDirectory(dir);
        return dir;
    }

    public static File getFilesSubDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        ensureDirectory(dir);
        return dir;
    }

    public static File getChatImageDir(Context context) {
        return getFilesSubDir(context, "chatImage");
    }

    public static void createFileIfAbsent(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            ensureDirectory(parent);
        }
        // createNewFile's false result is ignored; an IOException it throws reaches the caller.
        file.createNewFile();
    }

    public static String readFileToString(File file) {
        // Returns null for a missing file or a read error; the whole file is read into memory and
        // decoded as UTF-8.
        if (file == null || !file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return new String(readStreamToBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static boolean writeFile(String path, String content, boolean append) {
        FileOutputStream out = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) {
                ensureDirectory(parent);
            }
            // append true adds to the end and false replaces the content; the file is created if
            // absent.
            out = new FileOutputStream(file, append);
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    public static void writeBase64ToFile(String base64, String path) throws IOException {
        // Base64.DEFAULT accepts line breaks in the input; malformed input makes decode throw
        // IllegalArgumentException before the file is opened.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // The parent directory is not created here, so it must already exist.
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(bytes);
        } finally {
            closeQuietly(out);
        }
    }

    public static byte[] readStreamToBytes(InputStream in) throws IOException {
        // The whole stream is buffered in memory, and the stream is not closed here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    public static void copyFile(File src, File dst) throws IOException {
        copyFile(src, dst, true);
    }

    /**
     * Copies src to dst. Without overwrite an existing dst is kept.
     */
    public static void copyFile(File src, File dst, boolean overwrite) throws IOException {
        if (dst.exists() && !overwrite) {
            return;
        }
        File parent = dst.getParentFile();
        if (parent != null) {
            ensureDirectory(parent);
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            copyStream(in, out);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Extracts the zip into dstDir. Entries that would land outside dstDir are refused.
     */
    public static void unzip(File zipFile, File dstDir) throws IOException {
        ensureDirectory(dstDir);
        // The trailing separator keeps a sibling such as /data/out2 from passing the prefix check
        // for /data/out.
        String root = dstDir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dstDir, entry.getName());
                // Canonical paths resolve .. and symbolic links. For example, entry ../x.txt under
                // /data/out becomes /data/x.txt and fails the check; the extraction stops there,
                // and the entries before it stay written.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    ensureDirectory(out);
                    continue;
                }
                // A file entry may arrive without a directory entry for its folder, so the parent
                // is created for each file.
                ensureDirectory(out.getParentFile());
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // this copies exactly one entry; only the per-entry output is closed here, not
                    // the zip stream.
                    copyStream(in, fos);
                } finally {
                    closeQuietly(fos);
                }
            }
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Lower-case hex MD5 of the file's content, or null when it cannot be read.
     */
    public static String getMd5(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // Any failure, including an unreadable file or a missing algorithm, lands in the catch
            // and gives null.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x prints a byte's unsigned value with a leading zero (-1 gives ff, 10 gives
                // 0a), so the result always has 32 characters.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * 16-bit little-endian PCM bytes to samples; an odd last byte is dropped.
     */
    public static short[] bytesToShorts(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            // The low byte is masked to stay unsigned, and the high byte keeps its sign. For
            // example, bytes 0x01, 0xFF give 0xFF01, which is -255 as a short.
            shorts[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        return shorts;
    }

    /**
     * By extension; takes a path, a file name or an extension with or without the dot.
     */
    public static boolean isImage(String path) {
        return hasExtension(path, IMAGE_EXTENSIONS);
    }

    public static boolean isAudio(String path) {
        return hasExtension(path, AUDIO_EXTENSIONS);
    }

    private static boolean hasExtension(String path, String[] extensions) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // With no dot, lastIndexOf gives -1 and the whole string is compared, so both "png" and
        // "a/photo.PNG" match.
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        for (String e : extensions) {
            if (e.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
