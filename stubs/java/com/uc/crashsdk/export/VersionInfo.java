// Stand-in for the crash-reporting SDK (not compatibly served): the app version written into
// each crash log.
package com.uc.crashsdk.export;

public class VersionInfo {
    public String mVersion;
    public String mBuildId;
}
