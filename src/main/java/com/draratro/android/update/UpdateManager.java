/*
 * Checks a remote service for a newer app version, stores the answer, shows an update dialog, then
 * downloads and installs the package. checkUpdateDelayed leads through a network check and an
 * io-thread request to showUpdateIfNeeded, which saves the info as JSON in preferences and may
 * call showUpdateDialog. For a non-forced update, the update button enqueues a system
 * DownloadManager download whose completion DownloadCompleteReceiver turns into an install. A
 * forced update instead runs an in-app download that reports progress in the dialog and installs
 * on success. Both paths delete and rewrite the same apk file.
 */
package com.draratro.android.update;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.weltezo.android.polo.UpdateInfo;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PackageInfoUtil;
import com.weltezo.android.util.PreferenceUtils;
import com.weltezo.android.util.UriUtil;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.download.DownloadTasks;
import com.draratro.android.download.ThrottledDownloadListener;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.utils.GsonHolder;
import com.melbelio.easylib.network.NetworkUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

/**
 * 升级
 */
public class UpdateManager {

    private static final String TAG = "a";

    private static UpdateManager instance;

    /**
     * Set by startDownload from DownloadManager.enqueue and stays 0 until then. It is
     * package-private so DownloadCompleteReceiver can match broadcast ids against it.
     */
    long downloadId;
    /**
     * Set true only after an in-app download succeeds. From then on, the forced-update button
     * installs the existing file instead of downloading again, for as long as this singleton
     * lives.
     */
    private boolean downloadFinished;

    private UpdateManager() {
    }

    /**
     * The null check is repeated inside the lock so two threads that pass the first check together
     * still create only one instance.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }

        return instance;
    }

    /**
     * 延迟检测
     */
    public void checkUpdateDelayed(final Context context, long delayMillis) {
        // Network availability is checked when the delayed runnable runs on the main thread, not
        // when it is scheduled.
        AppGlobals.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                checkUpdateIfOnline(context);
            }
        }, delayMillis);
    }

    private void checkUpdateIfOnline(final Context context) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            fetchUpdateInfo(context);
        }
    }


    private void fetchUpdateInfo(final Context context) {
        // The request runs on the io scheduler and the result arrives on the main thread, where
        // the dialog can be shown. Errors are only printed, so a failed check shows nothing.
        ApiClient.getInstance().getApiService().getUpdateInfo().compose(ResponseTransformers.<UpdateInfo>extractData())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UpdateInfo>() {
                    @Override
                    public void accept(UpdateInfo data) throws Exception {
                        handleUpdateInfo(context, data);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }

    private void handleUpdateInfo(Context context, UpdateInfo info) throws Exception {
        showUpdateIfNeeded(context, info);
    }

    public boolean showUpdateIfNeeded(Context context, UpdateInfo info) {
        if (info == null || !NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }

        // 保存数据
        saveUpdateInfo(info);

        int currentVersionCode = PackageInfoUtil.getVersionCode(context);

        // 非强制升级，且没到升级版本号，或者非弹框提示，就不升级
        if (!info.isForce() && (currentVersionCode >= info.version || info.isShowAlertDialog != 1)) {
            return false;
        }

        showUpdateDialog(context, info);
        return true;
    }

    private void saveUpdateInfo(UpdateInfo info) {
        PreferenceUtils.putString(AppGlobals.getAppContext(), "app_update_info", GsonHolder.GSON.toJson(info));
    }

    public UpdateInfo loadUpdateInfo() {
        try {
            String updateJson = PreferenceUtils.getString2(AppGlobals.getAppContext(), "app_update_info");
            // A missing value or any read or parse error ends in null.
            return GsonHolder.GSON.fromJson(updateJson, UpdateInfo.class);
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * 当前有可用的升级版本，才返回 {@link UpdateInfo}
     */
    public UpdateInfo getAvailableUpdate() {
        UpdateInfo info = UpdateManager.getInstance().loadUpdateInfo();
        // Only the version numbers are compared here; the force and dialog flags are ignored.
        if (info != null && PackageInfoUtil.getVersionCode(AppGlobals.getAppContext()) < info.version) {
            return info;
        }

        return null;
    }

    public void startDownload(final Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setTitle(context.getString(R.string.app_name));
        // The agent string carries the app version name, Android release and device model.
        request.addRequestHeader("User-Agent", buildUserAgent());

        // Any earlier package at the fixed path is deleted before the new download is pointed
        // there.
        File file = getApkFile();
        if (FileUtils.fileExists(file)) {
            file.delete();
        }

        Uri destUri = Uri.fromFile(file);
        request.setDestinationUri(destUri);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A later call overwrites the id, so only the newest download's completion leads to an
        // install.
        downloadId = manager.enqueue(request);
    }

    private String buildUserAgent() {
        return "Draratro;" + PackageInfoUtil.getVersionName(AppGlobals.getAppContext()) + ";Android;" + Build.VERSION.RELEASE + ";" + Build.MODEL;
    }

    /**
     * This single path is shared by both download routes and the completion receiver; its parent
     * directory is created if missing.
     */
    public static File getApkFile() {
        File file = new File(getInstance().getApkDirectory(), "Draratro.apk");
        File dir = file.getParentFile();
        if (!FileUtils.fileExists(dir)) {
            dir.mkdirs();
        }
        return file;
    }

    public void showUpdateDialog(final Context context, final UpdateInfo info) {
        if (!NetworkUtils.isNetworkAvailable(context) || info == null || TextUtils.isEmpty(info.downloadUrl)) {
            return;
        }

        // Records when the dialog was last offered, before it is built.
        PreferenceUtils.putLong(AppGlobals.getAppContext(), "check_update_time", System.currentTimeMillis());

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.update_new_version_title)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.update_now, null);

        if (TextUtils.isEmpty(info.desc)) {
            alert.setMessage(R.string.update_new_version_desc);
        } else {
            alert.setMessage(info.desc);
        }

        // 非强制升级显示取消按钮
        if (!info.isForce()) {
            // The empty listener still closes the dialog, because AlertDialog dismisses on any
            // builder-set button click.
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        } else {// 强制升级不让取消
            // With no cancel button and cancelable false, neither back nor an outside touch can
            // close the dialog.
            alert.setCancelable(false);
        }

        final AlertDialog dialog = alert.create();
        dialog.show();
        // Buttons exist only after show(). Attaching the listener to the button itself, instead of
        // through the builder, keeps the dialog open so a forced download can show progress in it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                onUpdateButtonClick(info, dialog, button);
            }
        });
    }

    private void onUpdateButtonClick(UpdateInfo info, AlertDialog dialog, final View button) {
        // 强制更新
        if (info.isForce()) {
            if (downloadFinished) {// 安装
                Uri uri = UriUtil.getFileUri(getApkFile());
                installApk(uri);
            } else {
                // 开始下载
                button.setEnabled(false);

                final TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                messageView.setText(String.format("下载中(%d%%)...\n下载成功后自动发起安装", 0));
                downloadApk(info.downloadUrl, new ThrottledDownloadListener() {
                    @Override
                    public void onThrottledProgress(DownloadTask task, float percent) {
                        // The cast truncates, so 99.7 percent shows as 99.
                        messageView.setText(String.format("下载中(%d%%)...\n下载成功后自动发起安装", (int) percent));
                    }

                    @Override
                    public void onTaskSuccess(DownloadTask task) {
                        super.onTaskSuccess(task);
                        messageView.setText("下载成功");
                        // The dialog stays open, and the relabelled button now takes the
                        // downloadFinished branch to reinstall.
                        downloadFinished = true;
                        ((TextView) button).setText(R.string.install_now);
                        button.setEnabled(true);

                        // The save path equals getApkFile's path, which downloadApk set.
                        Uri uri = UriUtil.getFileUri(new File(task.getSavePath()));
                        installApk(uri);
                    }

                    @Override
                    public void onTaskFailed(DownloadTask task, Throwable e) {
                        super.onTaskFailed(task, e);
                        // downloadFinished stays false, so pressing again restarts the download;
                        // the message keeps its last progress text.
                        button.setEnabled(true);
                    }
                });
            }
        } else {// 不是强制更新
            // The app context is used because the dialog is dismissed right after; installation
            // then comes through the completion broadcast.
            startDownload(AppGlobals.getAppContext(), info.downloadUrl);
            dialog.dismiss();
        }
    }

    /**
     * 启动应用内下载
     */
    private void downloadApk(String url, ThrottledDownloadListener listener) {
        File file = getApkFile();
        if (FileUtils.fileExists(file)) {
            file.delete();
        }

        // downloadId is not set here, so the completion receiver plays no part; the listener
        // triggers installation.
        DownloadTasks.newBuilder(url).setSavePath(file.getAbsolutePath()).create().setListener(listener).start();
    }

    public void installApk(Uri uri) {
        if (uri == null) {
            return;
        }

        Intent install = new Intent();
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setAction(Intent.ACTION_VIEW);
        // The read grant lets the package installer open a content Uri produced by UriUtil.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            // If no activity can handle the intent, the error is only printed.
            AppGlobals.getAppContext().startActivity(install);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public File getApkDirectory() {
        // Only the app-specific external directory is created here; the Apk subdirectory is
        // created by getApkFile.
        File dir = AppGlobals.getAppContext().getExternalFilesDir(null);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "Apk");
    }

}
