/*
 * List row for one hash tag: tagName is exposed to bound views as the text property prop_TAG_NAME,
 * and tag keeps the full object for name and id checks.
 */
package com.draratro.android.edit.tags;

import com.au.vm.annotation.VMItem;
import com.au.vm.view.utils.ObservableItem;
import com.au.vm.view.utils.ViewProperty;
import com.weltezo.android.polo.HashTagInfo;

public class TagItem extends ObservableItem<TagItem> {
    @VMItem(name = "prop_TAG_NAME", propClass = ViewProperty.Text.class)
    public String tagName;
    public HashTagInfo tag;

    public TagItem() {
    }

    public TagItem(HashTagInfo tag) {
        this.tag = tag;
        if (this.tag != null) {
            tagName = this.tag.name;
        }
    }
}
