/*
 * Wraps the UC crash SDK. The private constructor builds custom and version info, creates the
 * shared CrashApi with this object as its client, then adds user id and channel headers.
 * reportException turns a Throwable's stack trace into a custom java log and asks for it to be
 * uploaded at once. All ICrashClient callbacks do nothing except onBeforeUploadLog, which returns
 * the log file it is given.
 */
package com.weltezo.android.manager;

import android.content.Context;

import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.weltezo.android.util.ChannelUtils;
import com.weltezo.android.util.PackageInfoUtil;
import com.uc.crashsdk.export.CrashApi;
import com.uc.crashsdk.export.CustomInfo;
import com.uc.crashsdk.export.CustomLogInfo;
import com.uc.crashsdk.export.ICrashClient;
import com.uc.crashsdk.export.VersionInfo;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements ICrashClient {
    /**
     * Field initializers run before the constructor body, so this is already set when
     * buildVersionInfo reads the version name.
     */
    private Context context = AppGlobals.getAppContext();
    private static CrashReporter instance;
    /**
     * Static, yet assigned in the constructor, so it holds the CrashApi of the single instance
     * that getInstance creates.
     */
    private static CrashApi crashApi;

    private CrashReporter() {
        CustomInfo customInfo = buildCustomInfo();
        VersionInfo versionInfo = buildVersionInfo();

        crashApi = CrashApi.createInstance(context, customInfo, versionInfo, this, "http://up4.ucweb.com:8012/upload", true, true, true);

        // Must follow createInstance because the headers go through crashApi. The user id is read
        // only here, and is 0 when no user is known yet.
        addHeaderInfo();
    }

    public static CrashReporter getInstance() {
        if (instance == null) {
            synchronized (CrashReporter.class) {
                if (instance == null) {
                    instance = new CrashReporter();
                }
            }
        }

        return instance;
    }

    private CustomInfo buildCustomInfo() {
        CustomInfo customInfo = new CustomInfo();
        customInfo.mCrashLogsFolderName = "Crash";
        customInfo.mAppId = "YOUR_CRASH_APP_ID";
        customInfo.mPrintStackInfos = true;
        customInfo.mEnableStatReport = true;
        customInfo.mUploadUcebuCrashLog = true;
        customInfo.mIsInternational = true;
        customInfo.mBackupLogs = true;
        customInfo.mZipLog = true;
        // The SDK's debug mode follows the build type.
        customInfo.mDebug = AppGlobals.isDebug();

        return customInfo;
    }

    private VersionInfo buildVersionInfo() {
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.mVersion = PackageInfoUtil.getVersionName(context);
        versionInfo.mBuildId = "190815172748";

        AppLogger.debug("mVersion = %s,mBuildId = %s", versionInfo.mVersion, versionInfo.mBuildId);

        return versionInfo;
    }

    private void addHeaderInfo() {
        crashApi.addHeaderInfo("userId", String.valueOf(UserManager.getInstance().getUserId()));
        crashApi.addHeaderInfo("channel", ChannelUtils.getChannel());
    }

    /**
     * printStackTrace writes the full trace, causes included, into a string. That string goes to
     * the SDK as a log of type java, with mUploadNow set so it is sent at once.
     */
    public void reportException(Throwable exception) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        exception.printStackTrace(pw);

        String exceptionMsg = sw.toString();
        StringBuffer customLogInfo = new StringBuffer(exceptionMsg);
        CustomLogInfo info = new CustomLogInfo(customLogInfo, "java");
        info.mUploadNow = true;

        crashApi.generateCustomLog(info);
    }

    @Override
    public void onLogGenerated(File file, String s) {

    }

    @Override
    public String onGetCallbackInfo(String s, boolean b) {
        return null;
    }

    @Override
    public void onAddCrashStats(String s, int i, int i1) {

    }

    @Override
    public void onClientProcessLogGenerated(String s, File file, String s1) {

    }

    @Override
    public void onCrashRestarting(boolean b) {

    }

    @Override
    public File onBeforeUploadLog(File logPath) {
        // Returning the same path uploads the log file unchanged.
        return logPath;
    }
}
