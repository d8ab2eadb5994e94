/*
 * Keeps the hashtag list for editing screens in the binding value KEY_TAG_LIST and calls saveDraft
 * after each change made here. Tags are replaced wholesale, set to a single tag, or removed one at
 * a time through the delete-tag list-item event, which sends only a single-row delete. saveDraft
 * is empty in this class, so a subclass that overrides it decides how the state is kept.
 * WordsLimit is the value put under KEY_WORDS_LIMIT, pairing a text's length with its maximum.
 */
package com.draratro.android.module.vote.vm;

import android.app.Application;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.DeleteSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.beldelix.collection.CollectionUtil;
import com.google.gson.Gson;
import com.weltezo.android.polo.HashTagInfo;
import com.melbelio.easylib.base.vm.BaseViewModel;

import java.util.ArrayList;
import java.util.List;

public class CommonBizViewModel extends BaseViewModel {

    public static final String VIEW_EVENT_DELETE_TAG          = "view_event_delete_tag";

    public static final String KEY_TAG_LIST = "key_tag_list";
    public static final String KEY_WORDS_LIMIT = "key_words_limit";

    /**
     * Shared with subclasses for JSON work such as draft storage.
     */
    protected Gson mGson = new Gson();

    public CommonBizViewModel(@NonNull Application application) {
        super(application);
        bindListItemViewEventHandler(VIEW_EVENT_DELETE_TAG, new ListItemViewEventHandler() {
            @Override
            public void onListItemViewEvent(String eventName, int position, Object itemData, Object value,
                                            Object extra) {
                removeTag(eventName, position, (HashTagInfo) itemData, value, extra);
            }

            public void removeTag(String eventName, int position, final HashTagInfo hashTagInfo, Object value,
                                  Object extra) {
                // Removes only the row at the clicked position; the tag data and value passed in
                // are not used.
                setBindingValue(KEY_TAG_LIST, DeleteSingle.deleteAt(position));
                saveDraft();
            }
        });
    }

    public void updateTagList(List<HashTagInfo> tagInfoList) {
        setBindingValue(KEY_TAG_LIST, tagInfoList);
        saveDraft();
    }

    /**
     * Replaces the whole tag list with a one-element list; a null tag leaves the current tags as
     * they are.
     */
    public void setExtraTagInfo(HashTagInfo tagInfo) {
        if (tagInfo == null) {
            return;
        }
        List<HashTagInfo> tagList = new ArrayList<>();
        tagList.add(tagInfo);
        setBindingValue(KEY_TAG_LIST, tagList);
        saveDraft();
    }

    /**
     * Hook called after each tag change; empty here and overridden by subclasses.
     */
    protected void saveDraft() {

    }


    /**
     * Never returns null: an unset tag list reads as a new empty list, which is not stored back.
     */
    public List<HashTagInfo> getSelectedTagList() {
        List<HashTagInfo> tagList = getBindingValue(KEY_TAG_LIST);
        if (tagList == null) {
            tagList = new ArrayList<>();
        }
        return tagList;
    }

    protected String getTagIds() {
        String tagIds = "";
        if (!CollectionUtil.isEmpty(getSelectedTagList())) {
            StringBuilder stringBuilder = new StringBuilder();
            for (HashTagInfo hashTagInfo : getSelectedTagList()) {
                stringBuilder.append(hashTagInfo.id).append(",");
            }
            // Drops the trailing comma, so tags with ids 3 and 7 give "3,7"; with no tags the
            // result stays the empty string.
            tagIds = stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString();
        }
        return tagIds;
    }

    public static class WordsLimit {
        public int limit;
        int type;//1代表投票选项 5代表标题
        public int length;

        /**
         * Option text allows up to 12 characters and is marked with type 1.
         */
        public static WordsLimit forOption(int length) {
            WordsLimit wordsLimit = new WordsLimit();
            wordsLimit.limit = 12;
            wordsLimit.type = 1;
            wordsLimit.length = length;
            return wordsLimit;
        }

        /**
         * Titles allow up to 50 characters and are marked with type 5; for example, forTitle(8)
         * yields limit 50 and length 8.
         */
        public static WordsLimit forTitle(int length) {
            WordsLimit wordsLimit = new WordsLimit();
            wordsLimit.limit = 50;
            wordsLimit.type = 5;
            wordsLimit.length = length;
            return wordsLimit;
        }


    }
}
