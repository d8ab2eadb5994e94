/*
 * Models a feed placeholder row: itemType is PLACEHOLDER, no data, an empty title and -1 for id
 * and time.
 */
package com.draratro.android.pojo;

public class ContentPlaceHolderItem extends ContentItem {

    public ContentPlaceHolderItem() {
        itemType = Type.PLACEHOLDER;
    }

    @Override
    public Object getData() {
        return null;
    }

    @Override
    public String title() {
        return "";
    }

    @Override
    public long postId() {
        return -1;
    }

    @Override
    public long createTime() {
        return -1;
    }
}
