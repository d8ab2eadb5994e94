// Stand-in for the crash-reporting SDK (not compatibly served): a log the app writes itself.
package com.uc.crashsdk.export;

public class CustomLogInfo {
    public final StringBuffer mData;
    public final String mDataType;
    public boolean mUploadNow;

    public CustomLogInfo(StringBuffer data, String dataType) {
        this.mData = data;
        this.mDataType = dataType;
    }
}
