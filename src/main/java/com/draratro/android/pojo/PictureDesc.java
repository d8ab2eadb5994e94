/*
 * Plain description of a local picture: file path, pixel width and height, and size.
 */
package com.draratro.android.pojo;

public class PictureDesc {
    public String localPath;
    public int width;
    public int height;
    public long size;

    public PictureDesc() {
    }
    public PictureDesc(String localPath, int width, int height, long size) {
        this.localPath = localPath;
        this.width = width;
        this.height = height;
        this.size = size;
    }
}
