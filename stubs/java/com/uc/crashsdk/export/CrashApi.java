// Stand-in for the crash-reporting SDK (not compatibly served). Nothing is uploaded. It installs
// an uncaught-exception handler that writes the crash (header info and stack trace) to a log file
// under the app's files dir, tells the client, and then hands the exception on to the handler that
// was there before. Custom logs are written the same way.
package com.uc.crashsdk.export;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only Java crashes are caught here and every log stays on the device. CustomInfo is read only for
 * the folder name and mPrintStackInfos, and of the client callbacks only onGetCallbackInfo and
 * onLogGenerated are ever called.
 */
public class CrashApi {

    private static final String TAG = "CrashApi";

    private final File logDir;
    private final CustomInfo customInfo;
    private final VersionInfo versionInfo;
    private final ICrashClient client;
    private final Map<String, String> headers = new LinkedHashMap<>();

    private CrashApi(Context context, CustomInfo customInfo, VersionInfo versionInfo, ICrashClient client) {
        String folder = customInfo.mCrashLogsFolderName == null ? "crash" : customInfo.mCrashLogsFolderName;
        this.logDir = new File(context.getFilesDir(), folder);
        this.customInfo = customInfo;
        this.versionInfo = versionInfo;
        this.client = client;
    }

    /**
     * uploadUrl, enableNativeLog and enableUnexpLog are ignored in this stub, whereas the real SDK
     * uploads logs to uploadUrl and records native crashes when asked to.
     */
    public static CrashApi createInstance(Context context, CustomInfo customInfo, VersionInfo versionInfo,
                                          ICrashClient client, String uploadUrl, boolean enableJavaLog,
                                          boolean enableNativeLog, boolean enableUnexpLog) {
        CrashApi api = new CrashApi(context, customInfo, versionInfo, client);
        if (enableJavaLog) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    api.onJavaCrash(thread, throwable);
                } catch (Throwable ignored) {
                    // writing the log must not hide the crash
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
        }
        return api;
    }

    public synchronized void addHeaderInfo(String key, String value) {
        headers.put(key, value);
    }

    public void generateCustomLog(CustomLogInfo info) {
        writeLog(info.mDataType, String.valueOf(info.mData));
    }

    private void onJavaCrash(Thread thread, Throwable throwable) {
        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));
        if (customInfo.mPrintStackInfos) {
            Log.e(TAG, "crash in thread " + thread.getName(), throwable);
        }
        writeLog("java", "thread: " + thread.getName() + "\n" + stack);
    }

    private void writeLog(String logType, String body) {
        StringBuilder text = new StringBuilder();
        text.append("version: ").append(versionInfo.mVersion).append('\n');
        text.append("build: ").append(versionInfo.mBuildId).append('\n');
        synchronized (this) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                text.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
            }
        }
        String extra = client.onGetCallbackInfo(logType, "java".equals(logType));
        if (extra != null) {
            text.append(extra).append('\n');
        }
        text.append('\n').append(body).append('\n');

        File file = new File(logDir, logType + "_" + System.currentTimeMillis() + ".log");
        try {
            if (!logDir.isDirectory() && !logDir.mkdirs()) {
                throw new IOException("cannot create " + logDir);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
            client.onLogGenerated(file, logType);
        } catch (IOException e) {
            Log.w(TAG, "cannot write crash log", e);
        }
    }
}
