/*
 * Background music option for recording, with its local file path, md5, selection flag and
 * download state and progress.
 */
package com.weltezo.android.polo;

public class RecordBgMusicInfo {
    public int musicId;
    public String title;
    public String iconUrl;
    public String resUrl;
    public String filePath; // 下载本地存储位置
    public String md5;
    public boolean isSelected;
    public int downloadState;
    public int downloadProgress;
}
