/*
 * Holds the local path, size, uploaded bytes and remote id and url of one article image.
 */
package com.draratro.android.edit.pojo;

import android.text.TextUtils;

public class ArticleImageUploadInfo {
    public long uploadedSize;
    public String localPath;
    public String id;
    public String url;
    public long size;

    /**
     * A null or empty url means not uploaded; uploadedSize is not consulted.
     */
    public boolean isUploaded() {
        return !TextUtils.isEmpty(url);
    }
}
