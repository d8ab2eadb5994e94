/*
 * An EditText that loads, saves and deletes a draft of its text through an EditDraft.DraftEngine,
 * keyed by a draft name and a draft id. setDraftContext sets the key and loads the draft if the
 * field is empty; saveDraft and deleteDraft run only when callers invoke them. Each operation does
 * nothing unless the engine, a non-empty name and an id other than -1 are all set.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.draratro.android.R;
import com.draratro.android.article.pojo.EditDraft;

/**
 * <pre>
 * 支持草稿功能的EditText。支持<缓存键值>和<缓存id>两级。
 * 通过<缓存键值>区分不同业务场景。
 * 通过<缓存id>区分同一业务场景里面不同ID。
 * </pre>
 */
public class DraftEditText extends AppCompatEditText {

    /**
     * A sentinel for no id; the constructor starts with it, so draft operations stay off until
     * setDraftContext.
     */
    private static final long INVALID_DRAFT_ID = -1L;

    private long mDraftId;
    private String mDraftName;
    private EditDraft.DraftEngine mDraftEngine;


    public DraftEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mDraftId = INVALID_DRAFT_ID;
        mDraftEngine = EditDraft.DEFAULT_DRAFT_ENGINE;
    }

    public DraftEditText(Context context) {
        this(context, null);
    }

    public DraftEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public void setDraftEngine(EditDraft.DraftEngine mDraftEngine) {
        this.mDraftEngine = mDraftEngine;
    }

    public void setDraftContext(String draftName, long draftId) {
        this.mDraftName = draftName;
        this.mDraftId = draftId;
        // Any error thrown while checking or loading is discarded, so setting the context never
        // throws.
        try {
            // 当前文本为空，尝试加载草稿
            if (TextUtils.isEmpty(getText().toString())) {
                this.loadDraft();
            }
        } catch (Throwable ignore) {

        }
    }

    public void loadDraft() {
        if (mDraftEngine == null || TextUtils.isEmpty(mDraftName) || mDraftId == INVALID_DRAFT_ID) {
            return;
        }
        // An empty result leaves the text alone; a loaded draft replaces it and moves the cursor
        // to the end. Errors are only printed.
        mDraftEngine.loadDraft(mDraftName, mDraftId)
            .subscribe((draft) -> {
                if (!TextUtils.isEmpty(draft)) {
                    setText(draft);
                    setSelection(draft.length());
                }
            }, (th) -> {
                th.printStackTrace();
            });
    }

    public void saveDraft() {
        if (mDraftEngine == null || TextUtils.isEmpty(mDraftName) || mDraftId == INVALID_DRAFT_ID) {
            return;
        }
        String draftText = getText().toString();
        // Empty text deletes the stored draft instead of saving an empty one.
        if (TextUtils.isEmpty(draftText)) {
            mDraftEngine.deleteDraftAsync(mDraftName, mDraftId);
        } else {
            mDraftEngine.saveDraftAsync(mDraftName, mDraftId, draftText);
        }
    }

    public void deleteDraft() {
        if (mDraftEngine == null || TextUtils.isEmpty(mDraftName) || mDraftId == INVALID_DRAFT_ID) {
            return;
        }
        mDraftEngine.deleteDraftAsync(mDraftName, mDraftId);
    }
}
