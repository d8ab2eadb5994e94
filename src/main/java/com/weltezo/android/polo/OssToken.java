/*
 * Temporary OSS upload credentials read from short JSON keys, with separate bucket and CDN URL
 * fields for audio and images. The bucket and CDN URL are picked per upload from the upload's
 * resType.
 */
package com.weltezo.android.polo;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.weltezo.android.manager.oss.OSSUploadInfo;

public class OssToken {
    @SerializedName("aki")
    public String accessKeyId;

    @SerializedName("aks")
    public String accessKeySecret;

    public String expiration;

    @SerializedName("st")
    public String securityToken;

    @SerializedName("imgBn")
    private String imgBn;

    @SerializedName("ep")
    public String endPoint;
    @SerializedName("audioBn")
    private String audioBn;
    @SerializedName("audioCdnUrl")
    private String audioCdnUrl;
    @SerializedName("imgCdnUrl")
    private String imgCdnUrl;

    @Override
    public String toString() {
        return "OssToken{" +
                "accessKeyId='" + accessKeyId + '\'' +
                ", accessKeySecret='" + accessKeySecret + '\'' +
                ", expiration='" + expiration + '\'' +
                ", securityToken='" + securityToken + '\'' +
                ", imgBn='" + imgBn + '\'' +
                ", endPoint='" + endPoint + '\'' +
                ", audioBn='" + audioBn + '\'' +
                ", audioCdnUrl='" + audioCdnUrl + '\'' +
                ", imgCdnUrl='" + imgCdnUrl + '\'' +
                '}';
    }

    /**
     * Valid only when the key id, secret, security token, image bucket and endpoint are all
     * non-empty; the audio bucket, CDN URLs and expiration are not checked.
     */
    public boolean isTokenValid() {
        return !(TextUtils.isEmpty(accessKeyId)
                || TextUtils.isEmpty(accessKeySecret)
                || TextUtils.isEmpty(securityToken)
                || TextUtils.isEmpty(imgBn)
                || TextUtils.isEmpty(endPoint));
    }

    /**
     * resType 1 selects the audio bucket, and any other value selects the image bucket.
     */
    public String getBucketName(OSSUploadInfo uploadInfo) {
        return uploadInfo.resType == 1 ? audioBn : imgBn;
    }

    /**
     * Same choice as getBucketName: resType 1 gives the audio CDN URL, and anything else gives the
     * image one.
     */
    public String getCDNUrl(OSSUploadInfo uploadInfo) {
        return uploadInfo.resType == 1 ? audioCdnUrl : imgCdnUrl;
    }
}
