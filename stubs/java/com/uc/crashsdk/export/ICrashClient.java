// Stand-in for the crash-reporting SDK (not compatibly served): the app's callbacks.
package com.uc.crashsdk.export;

import java.io.File;

public interface ICrashClient {

    void onLogGenerated(File file, String logType);

    String onGetCallbackInfo(String category, boolean isCrash);

    void onAddCrashStats(String processName, int key, int count);

    void onClientProcessLogGenerated(String processName, File file, String logType);

    void onCrashRestarting(boolean isJava);

    File onBeforeUploadLog(File logPath);
}
