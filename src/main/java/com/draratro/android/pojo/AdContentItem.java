/*
 * Wraps an advertisement payload as a feed content item so it can sit in lists beside the other
 * ContentItem kinds. The static factory tags the item with the ad content type, and the overrides
 * take the id and the image from the stored payload.
 */
package com.draratro.android.pojo;

import android.text.TextUtils;

import com.weltezo.android.polo.AD;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AdContentItem extends ContentItem<AD> {
    public AD advertisingInfo;

    @Override
    public String title() {
        return "";
    }

    @Override
    public long postId() {
        // Returns -1 while no payload is attached.
        return advertisingInfo == null ? -1 : advertisingInfo.id;
    }

    @Override
    public long createTime() {
        // Ads carry no creation time, so -1 is returned whatever the payload holds.
        return -1;
    }

    @Override
    public AD getData() {
        return advertisingInfo;
    }

    @Override
    public List<String> getImageUrls() {
        // Falls back to the base list when there is no payload or its background URL is null or
        // empty; otherwise the result is a one-element list holding that URL.
        if (advertisingInfo == null || TextUtils.isEmpty(advertisingInfo.bgImgUrl)) {
            return super.getImageUrls();
        }

        ArrayList<String> list = new ArrayList<>();
        list.add(advertisingInfo.bgImgUrl);
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AdContentItem that = (AdContentItem) o;
        return Objects.equals(advertisingInfo, that.advertisingInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), advertisingInfo);
    }

    /**
     * The only setup path shown that sets contentType; an item built with new and filled by hand
     * keeps whatever default the base gives.
     */
    public static AdContentItem createAdContentItem(AD data) {
        AdContentItem item = new AdContentItem();
        item.contentType = BizType.AD;
        item.advertisingInfo = data;
        return item;
    }
}
