/*
 * Handles the download-complete broadcast by finding the downloaded update package and passing its
 * Uri to UpdateManager for installation. The broadcast id is matched against the id UpdateManager
 * stored when it enqueued the download. The platform version decides how the Uri is built: below
 * API 23 DownloadManager supplies it, below API 24 a file Uri comes from a DownloadManager query,
 * and otherwise the fixed apk path is wrapped by UriUtil.
 */
package com.draratro.android.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.weltezo.android.util.UriUtil;

import java.io.File;

/**
 * 监听DownloadManager下载完成广播
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        handleDownloadComplete(context, intent);
    }

    private void handleDownloadComplete(Context context, Intent intent) {
        long downloadApkId = UpdateManager.getInstance().downloadId;
        // -1 is the fallback when the extra is missing; getDownloadedFile treats -1 as no
        // download.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);

        Uri uri = null;
        // For an unrelated download id, uri stays null and installApk returns at once, so nothing
        // is installed.
        if (id == downloadApkId) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//6.0以下
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                uri = dm.getUriForDownloadedFile(id);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//7.0以下
                File file = getDownloadedFile(context, id);
                uri = file == null ? null : Uri.fromFile(file);
            } else {
                // From API 24 on, the path is rebuilt from the same directory and file name that
                // UpdateManager.getApkFile uses, not read back from DownloadManager.
                File file = new File(UpdateManager.getInstance().getApkDirectory(), "Draratro.apk");
                uri = UriUtil.getFileUri(file);
            }

            if (uri == null) {
                return;
            }
        }

        UpdateManager.getInstance().installApk(uri);
    }

    /**
     * 查询下载成功的文件，查不到时返回 null
     */
    private File getDownloadedFile(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            // The status filter makes the query return no row for downloads that failed or are
            // still running, so those yield null.
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = null;
            try {
                cur = downloadManager.query(query);
                if (cur != null && cur.moveToFirst()) {
                    String fileUri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (!TextUtils.isEmpty(fileUri)) {
                        // Only the path part of the stored local URI becomes the File; an empty
                        // path also yields null.
                        Uri uri = Uri.parse(fileUri);
                        if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                            return new File(uri.getPath());
                        }
                    }
                }
            } finally {
                // The finally block closes the cursor on every path, including the early return of
                // a found file.
                if (cur != null) {
                    cur.close();
                }
            }
        }
        return null;
    }
}
