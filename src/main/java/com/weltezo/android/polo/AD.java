/*
 * Room entity for table "ad", also filled from JSON by Gson, describing an ad shown at one of the
 * Location keys. webResourceConfig maps from "webResourceConfigDTO" and is marked @Ignore, so Room
 * does not store it. getJumpUrl tags the link with the ad id, either on the link itself or on its
 * nested "url" parameter. Equality and hashing use only id and resourceType.
 */
package com.weltezo.android.polo;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.StringDef;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.weltezo.android.util.UriUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

@Entity(tableName = "ad")
public class AD {
    /**
     * The StringDef, kept only in source, limits location values to these three keys at compile
     * time.
     */
    @StringDef({Location.SPLASH, Location.HOME_NEW, Location.QA_POPUP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Location {
        String SPLASH = "splash";
        String HOME_NEW = "home_new";
        String QA_POPUP = "qa_popup";

    }

    /**
     * Query key that getJumpUrl appends carrying the ad id.
     */
    public static final String QUERY_AD_ID = "adId";

    @PrimaryKey
    public long id;
    public String bgImgUrl;
    public String jumpUrl;
    public int resourceType;
    public String location;
    /**
     * 开始时间
     */
    public long startTime;
    /**
     * 结束时间
     */
    public long endTime;
    /**
     * 存储在本地的图片地址
     */
    public String localImagePath;
    @SerializedName("webResourceConfigDTO")
    @Ignore
    public WebResourceConfig webResourceConfig;

    /**
     * Every field keeps its default, so the result reports isEmpty as true.
     */
    public static AD newEmptyAd() {
        return new AD();
    }

    /**
     * An id of 0 or a missing jumpUrl both count as no ad.
     */
    public boolean isEmpty() {
        return id == 0 || TextUtils.isEmpty(jumpUrl);
    }

    public String getJumpUrl() {
        if (!TextUtils.isEmpty(jumpUrl)) {
            final Uri uri = Uri.parse(jumpUrl);
            final Uri.Builder builder = uri.buildUpon();
            final String realUrlStr = uri.getQueryParameter("url");
            if (TextUtils.isEmpty(realUrlStr)) {
                builder.appendQueryParameter(QUERY_AD_ID, String.valueOf(id));
                return builder.build().toString();
            } else {
                final Uri realUrl = Uri.parse(realUrlStr);
                final Uri newUrl = realUrl.buildUpon().appendQueryParameter(QUERY_AD_ID, String.valueOf(id))
                        .build();
                return UriUtil.replaceQueryParameter(uri, "url", newUrl.toString())
                        .toString();
            }
        }
        // A null or empty jumpUrl is returned as it is.
        return jumpUrl;
    }

    /**
     * Two ads with the same id and resourceType are equal even if their URLs, times or location
     * differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AD ad = (AD) obj;
        return id == ad.id && resourceType == ad.resourceType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, resourceType);
    }

    @Override
    public String toString() {
        return "AD{" +
                "id=" + id +
                ", bgImgUrl='" + bgImgUrl + '\'' +
                ", jumpUrl='" + jumpUrl + '\'' +
                ", resourceType=" + resourceType +
                ", location='" + location + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", webResourceConfig=" + webResourceConfig +
                ", localImagePath='" + localImagePath + '\'' +
                '}';
    }

    /**
     * Describes a downloadable web resource: its URL, md5, name and id.
     */
    public class WebResourceConfig {
        public String downloadUrl;
        public String md5;
        public String name;
        public int webResourceID;

        @Override
        public String toString() {
            return "WebResourceConfig{" +
                    "downloadUrl='" + downloadUrl + '\'' +
                    ", md5='" + md5 + '\'' +
                    ", name='" + name + '\'' +
                    ", webResourceID=" + webResourceID +
                    '}';
        }
    }
}
