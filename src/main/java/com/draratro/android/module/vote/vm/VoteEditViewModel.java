/*
 * Drives the vote editing screen through three binding values: the title under KEY_VOTE_TITLE, the
 * options under KEY_VOTE_OPTION_LIST, and the inherited tag list. The option list ends in an
 * add-option row while there is room for more options. View events edit these values and update
 * KEY_WORDS_LIMIT for the field being typed in, and option content changes, option deletes and tag
 * changes save a JSON draft to preferences. bindDefaultData restores that draft or builds two
 * empty options plus the add row. Publishing validates, strips placeholder rows, rejects
 * duplicates and posts to the API off the main thread; on success it clears the draft and
 * broadcasts the new vote on the event bus.
 */
package com.draratro.android.module.vote.vm;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.InsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.DeleteSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.vote.event.VoteInfoHolder;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.module.vote.pojo.VoteOption;
import com.draratro.android.stat.Stat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class VoteEditViewModel extends CommonBizViewModel {

    public static final String VIEW_EVENT_TITLE_CONTENT_CHANGED = "view_event_title_content_changed";
    public static final String VIEW_EVENT_TITLE_FOCUS_CHANGED   = "view_event_title_focus_changed";

    public static final String VIEW_EVENT_OPTION_CONTENT_CHANGED = "view_event_option_content_changed";
    public static final String VIEW_EVENT_OPTION_FOCUS_CHANGED   = "view_event_option_focus_changed";

    public static final String VIEW_EVENT_ADD_OPTION                        = "view_event_add_option";
    public static final String VIEW_EVENT_DELETE_OPTION                     = "view_event_delete_option";

    public static final String VIEW_EVENT_PUBLISH             = "view_event_publish";

    public static final String KEY_VOTE_TITLE       = "key_vote_title";
    public static final String KEY_VOTE_OPTION_LIST = "key_vote_option_list";

    /**
     * The list holds at most 4 rows. While there are fewer than 4 options an add-option row sits
     * at the end, so 3 options plus that row already fill it.
     */
    public static final int MAX_VOTE_OPTION_COUNT = 4;
    /**
     * At least 2 non-empty options are needed to publish, and deleting stops at 2 options.
     */
    public static final int MIN_VOTE_OPTION_COUNT = 2;


    public static final String VM_EVENT_TOAST  = "vm_event_toast";
    public static final String VM_EVENT_PUBLISH_SUCCESS = "vm_event_publish_success";

    public static final String KEY_VOTE_DRAFT         = "key_vote_draft";


    public VoteEditViewModel(@NonNull Application application) {
        super(application);

        registerViewEventHandler();

    }

    private void registerViewEventHandler() {
        // Publishing is triggered only by this view event; validation and the request both happen
        // in publishVote.
        bindViewEventHandler(VIEW_EVENT_PUBLISH, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object value, Object extra) {
                publishVote();
            }
        });

        bindViewEventHandler(VIEW_EVENT_TITLE_CONTENT_CHANGED, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object value, Object extra) {
                onTitleChanged((Editable) value, extra);
            }

            public void onTitleChanged(Editable s, Object extra) {
                AppLogger.info("vote title " + s);
                final String title = String.valueOf(s);

                // Only the length counter is updated here; saveDraft reads the title from
                // KEY_VOTE_TITLE rather than from s.
                saveDraft();
                setBindingValue(KEY_WORDS_LIMIT, WordsLimit.forTitle(title.length()));
            }
        });

        bindViewEventHandler(VIEW_EVENT_TITLE_FOCUS_CHANGED, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object value, Object extra) {
                onTitleFocusChanged((Boolean) value, extra);
            }

            public void onTitleFocusChanged(Boolean focused, Object extra) {
                AppLogger.info("VIEW_EVENT_TITLE_FOCUS_CHANGED : " + focused + ",extra " + extra);
                // Gaining focus switches the counter to the title's 50-character limit; losing
                // focus changes nothing.
                if (focused) {
                    String title = getBindingValue(KEY_VOTE_TITLE);
                    setBindingValue(KEY_WORDS_LIMIT, WordsLimit.forTitle(title.length()));
                }
            }
        });

        bindListItemViewEventHandler(VIEW_EVENT_OPTION_CONTENT_CHANGED, new ListItemViewEventHandler() {
            @Override
            public void onListItemViewEvent(String eventName, int position, Object itemData, Object value,
                                            Object extra) {
                onOptionContentChanged(eventName, position, (VoteOption) itemData, value, extra);
            }

            public void onOptionContentChanged(String eventName, int position, VoteOption option, Object value,
                                               Object extra) {
                AppLogger.info("%d 投票选项内容发生变化: %s,itemData = %s", position, value, option);
                final String content = String.valueOf(value);

                setBindingValue(KEY_WORDS_LIMIT, WordsLimit.forOption(content.length()));

                // Writes the text straight into the option object held by the bound list, without
                // a list update, so the following saveDraft serializes the new content.
                option.content = content;
                saveDraft();
            }
        });
        bindListItemViewEventHandler(VIEW_EVENT_OPTION_FOCUS_CHANGED, new ListItemViewEventHandler() {
            @Override
            public void onListItemViewEvent(String eventName, int position, Object itemData, Object value,
                                            Object extra) {
                onOptionFocusChanged(eventName, position, (VoteOption) itemData, value, extra);
            }

            public void onOptionFocusChanged(String eventName, int position, VoteOption option, Object value,
                                             Object extra) {
                AppLogger.info(
                        "VIEW_EVENT_OPTION_FOCUS_CHANGED : " + option + ",value = " + value + ",extra = " + extra);
                // Boolean.TRUE.equals keeps a null or non-Boolean value from counting as focus.
                if (Boolean.TRUE.equals(value)) {
                    final String content = option.content;

                    setBindingValue(KEY_WORDS_LIMIT, WordsLimit.forOption(content.length()));
                }
            }
        });

        bindListItemViewEventHandler(VIEW_EVENT_DELETE_OPTION, new ListItemViewEventHandler() {
            @Override
            public void onListItemViewEvent(String eventName, int position, Object itemData, Object value,
                                            Object extra) {
                onOptionDelete(eventName, position, (VoteOption) itemData, value, extra);
            }

            public void onOptionDelete(String eventName, int position, VoteOption optionInfo, Object value,
                                       Object extra) {
                AppLogger.info("删除 %d 投票选项，内容为：%s ", position, optionInfo);

                List<VoteOption> existList = getVoteOptionList();
                int count = existList.size();

                // The size counts the add row, so 2 options plus the add row (size 3) is the
                // smallest list, and a delete there is refused with a toast.
                if (count <= MIN_VOTE_OPTION_COUNT + 1) {
                    fireEvent(VM_EVENT_TOAST, "最少需要" + MIN_VOTE_OPTION_COUNT + "个选项");
                    return;
                }

                // A full list of 4 rows may hold 4 options and no add row. An add row is then
                // inserted at index 4 before the delete, so deleting index 1 from 4 options leaves
                // 3 options followed by the add row. Inserting past the end keeps the position
                // valid for the delete below.
                if (count == MAX_VOTE_OPTION_COUNT) {
                    VoteOption lastItemData = existList.get(MAX_VOTE_OPTION_COUNT - 1);
                    if (lastItemData.type != VoteOption.Type.OPTION_ADD) {
                        setBindingValue(KEY_VOTE_OPTION_LIST,
                                InsertSingle.create(MAX_VOTE_OPTION_COUNT, VoteOption.DEFAULT_ADD_OPTION));
                    }
                }
                setBindingValue(KEY_VOTE_OPTION_LIST, DeleteSingle.deleteAt(position));
                saveDraft();
            }
        });

        bindListItemViewEventHandler(VIEW_EVENT_ADD_OPTION, new ListItemViewEventHandler() {
            @Override
            public void onListItemViewEvent(String eventName, int position, Object itemData, Object value,
                                            Object extra) {
                AppLogger.info("add vote option");
                List<VoteOption> optionList = getVoteOptionList();
                int size = optionList.size();

                // Below 4 rows the new empty option goes just before the add row, at size-1. At 4
                // rows (3 options plus the add row) the add row itself is replaced, leaving 4
                // options and no add row.
                if (size < MAX_VOTE_OPTION_COUNT) {
                    setBindingValue(KEY_VOTE_OPTION_LIST,
                            InsertSingle.create(size - 1, VoteOption.createDefaultInputOption()));
                } else {
                    setBindingValue(KEY_VOTE_OPTION_LIST,
                            UpdateSingle.createValueAt(size - 1, VoteOption.createDefaultInputOption()));
                }
            }
        });
    }

    /**
     * With no saved draft only the default options are set and the title stays unset; otherwise
     * each non-empty draft part is restored.
     */
    public void bindDefaultData() {
        Draft draft = loadDraft();
        if (draft == null) {
            setBindingValue(KEY_VOTE_OPTION_LIST, getDefaultOptionList());
            return;
        }
        if (!TextUtils.isEmpty(draft.title)) {
            setBindingValue(KEY_VOTE_TITLE, draft.title);
        }
        if (!CollectionUtil.isEmpty(draft.tagList)) {
            setBindingValue(KEY_TAG_LIST,draft.tagList);
        }
        if (!CollectionUtil.isEmpty(draft.optionList)) {
            // A draft saved from a full list of 4 options has no add row. One is appended only
            // when the list is under 4 rows and its last row isn't already the add row, so [A, B]
            // becomes [A, B, add].
            VoteOption lastSpecial = draft.optionList.get(draft.optionList.size() - 1);
            if (draft.optionList.size() < MAX_VOTE_OPTION_COUNT &&
                    lastSpecial.type != VoteOption.Type.OPTION_ADD) {
                draft.optionList.add(VoteOption.DEFAULT_ADD_OPTION);
            }
            setBindingValue(KEY_VOTE_OPTION_LIST, draft.optionList);
        } else {
            setBindingValue(KEY_VOTE_OPTION_LIST, getDefaultOptionList());
        }
        // After 500 ms the counter shows the restored title's length against 50, or 0 when no
        // title was restored.
        AppGlobals.runOnMainThreadDelayed(() -> setBindingValue(KEY_WORDS_LIMIT,
                WordsLimit.forTitle(getBindingValue(KEY_VOTE_TITLE) == null ? 0
                        : ((String) getBindingValue(KEY_VOTE_TITLE)).length())), 500L);
    }

    public List<VoteOption> getDefaultOptionList() {
        List<VoteOption> optionList = new ArrayList<>();
        optionList.add(VoteOption.createDefaultInputOption());
        optionList.add(VoteOption.createDefaultInputOption());
        optionList.add(VoteOption.DEFAULT_ADD_OPTION);
        return optionList;
    }

    /**
     * Checks run in order and stop at the first failure with a toast: the title must be 5 to 50
     * characters, at least 2 options must be non-empty, and each non-empty option must be at most
     * 12 characters. Null entries, the add row and empty options are skipped, so [A, empty, B,
     * add] passes.
     */
    public boolean canPublish() {
        String title = getBindingValue(KEY_VOTE_TITLE);

        if (title == null || title.length() < 5) {
            fireEvent(VM_EVENT_TOAST, "标题至少5个字~");
            return false;
        }

        if (title.length() > 50) {
            fireEvent(VM_EVENT_TOAST, "标题最多50个字~");
            return false;
        }

        List<VoteOption> optionList = getVoteOptionList();

        int voteItemCount = 0;
        for (VoteOption optionInfo : optionList) {
            if (optionInfo == null || optionInfo.type == VoteOption.Type.OPTION_ADD) {
                continue;
            }
            if (!TextUtils.isEmpty(optionInfo.content)) {
                voteItemCount++;
            }
        }

        if (voteItemCount < MIN_VOTE_OPTION_COUNT) {
            fireEvent(VM_EVENT_TOAST, "至少需要两个投票选项~");
            return false;
        }

        for (VoteOption optionInfo : optionList) {
            if (optionInfo == null || optionInfo.type == VoteOption.Type.OPTION_ADD) {
                continue;
            }
            if (!TextUtils.isEmpty(optionInfo.content)) {
                if (optionInfo.content.length() > 12) {
                    fireEvent(VM_EVENT_TOAST, "投票选项最多12个字~");
                    return false;
                }
            }
        }

        return true;
    }

    @SuppressLint("CheckResult")
    private void publishVote() {
        if (!canPublish()) {
            return;
        }
        // Works on a copy, so removing placeholder rows leaves the bound list unchanged.
        List<VoteOption> optionList = new ArrayList<>(getVoteOptionList());

        Iterator<VoteOption> iterator = optionList.iterator();
        while (iterator.hasNext()) {
            VoteOption optionInfo = iterator.next();
            if (optionInfo == null || optionInfo.type == VoteOption.Type.OPTION_ADD
                    || TextUtils.isEmpty(optionInfo.content)) {
                iterator.remove();
            }
        }

        // Duplicates are found through a HashSet, so equality follows VoteOption's equals and
        // hashCode; a smaller set means at least two options are equal.
        Set<VoteOption> dedupList = new HashSet<>(optionList);

        if (dedupList.size() < optionList.size()) {
            fireEvent(VM_EVENT_TOAST, "投票选项内容不能相同~");
            return;
        }
        String title = getBindingValue(KEY_VOTE_TITLE);
        String optionsJson = mGson.toJson(optionList);
        String tagIds = getTagIds();

        Stat.controlHit("vote_edit", "publish_click").put("qe_title", title).send2();

        // Every start event is followed by exactly one success or failure event from the callbacks
        // below.
        fireEvent("vm_event_request", "vm_request_start");


        AppLogger.info("title = %s,optionList = %s,tagIds = %s", title, optionsJson, tagIds);

        VoteEditViewModel model = this;

        // The request runs on the IO scheduler, and both callbacks run on the main thread.
        ApiClient.getInstance().getApiService()
                .publishVote(title, optionsJson, tagIds)
                .compose(ResponseTransformers.extractData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<VoteInfo>) voteInfo -> {
                    model.fireEvent("vm_event_request", "vm_request_success");

                    model.fireEvent(VM_EVENT_PUBLISH_SUCCESS, voteInfo);

                    // The draft is cleared only after success; a failed publish keeps it in
                    // preferences.
                    clearDraft();
                    // Other screens receive the created vote through this event-bus post.
                    EventBus.getDefault().post(new VoteInfoHolder(voteInfo));

                    Stat.customHit("vote_edit", "publish_suc").put("qe_title", title).send2();

                    AppLogger.info("publishVote = %s", voteInfo);
                }, throwable -> {
                    model.fireEvent("vm_event_request", "vm_request_failure");

                    AppLogger.error(Log.getStackTraceString(throwable));
                    model.fireEvent(VM_EVENT_TOAST, "网络不好，发布失败");
                });
    }

    /**
     * Returns the bound list itself, or null if it was never set; the callers here use it
     * directly, for example calling size().
     */
    private List<VoteOption> getVoteOptionList() {
        return getBindingValue(KEY_VOTE_OPTION_LIST);
    }

    /**
     * Serializes the current tags, title and options to JSON and overwrites the entry stored under
     * KEY_VOTE_DRAFT. The stored options include the add row when present, which bindDefaultData
     * accounts for.
     */
    @Override
    protected void saveDraft() {
        super.saveDraft();
        Draft draft = new Draft();
        draft.tagList = getBindingValue(KEY_TAG_LIST);
        draft.title = getBindingValue(KEY_VOTE_TITLE);
        draft.optionList = getVoteOptionList();
        AppLogger.info("draft = %s", mGson.toJson(draft));
        PreferenceUtils.putString(AppGlobals.getAppContext(), KEY_VOTE_DRAFT, mGson.toJson(draft));
    }

    /**
     * Returns null when nothing is stored, and bindDefaultData then builds a fresh form.
     */
    private Draft loadDraft() {
        String json = PreferenceUtils.getString2(AppGlobals.getAppContext(), KEY_VOTE_DRAFT);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return mGson.fromJson(json, Draft.class);
    }

    private void clearDraft() {
        PreferenceUtils.remove(AppGlobals.getAppContext(), KEY_VOTE_DRAFT);
    }

    /**
     * The field names are the JSON keys Gson writes and reads, so renaming one makes older drafts
     * load with that field null.
     */
    public class Draft {
        String title;
        List<HashTagInfo> tagList;
        List<VoteOption> optionList;
    }
}
