// Stand-in for the crash-reporting SDK (not compatibly served): the reporter's settings.
package com.uc.crashsdk.export;

public class CustomInfo {
    public String mCrashLogsFolderName;
    public String mAppId;
    public boolean mPrintStackInfos;
    public boolean mEnableStatReport;
    public boolean mUploadUcebuCrashLog;
    public boolean mIsInternational;
    public boolean mBackupLogs;
    public boolean mZipLog;
    public boolean mDebug;
}
