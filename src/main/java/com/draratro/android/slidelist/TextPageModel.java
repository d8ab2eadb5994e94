/*
 * A list model that stores a primary and a secondary text. consumeText hands out the secondary
 * text once and then falls back to the primary.
 */
package com.draratro.android.slidelist;

import android.text.TextUtils;

import com.draratro.android.base.ListPageModel;
import com.draratro.android.pojo.ContentItem;

import com.au.pritera.collection.ObservableList;

import java.util.ArrayList;

/**
 * 记录了主、次两个文本的列表模型，次文本只被取用一次
 */
public abstract class TextPageModel<T extends ContentItem> extends ListPageModel<T> {

    protected String primary = "";
    protected String secondary = "";

    public TextPageModel() {
        super(new ObservableList(new ArrayList<>()));
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    protected String consumeText() {
        // With primary "A" and secondary "B", the first call returns "B" and later calls return
        // "A". A null or empty secondary also yields the primary.
        String result = TextUtils.isEmpty(secondary) ? primary : secondary;
        secondary = "";
        return result;
    }
}
