/*
 * One file in a publish job; isUploaded treats any non-empty url as done, which is the same test
 * FileUploader uses to skip a file.
 */
package com.draratro.android.publish.pojo;

import android.text.TextUtils;

public class FileUploadInfo {
    public String localPath;
    public long size;
    public String id;   // 用作标识
    public String url;
    public long uploadedSize;

    public boolean isUploaded() {
        return !TextUtils.isEmpty(url);
    }
}
