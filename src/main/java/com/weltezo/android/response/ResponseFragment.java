/*
 * Shows the response tab as two entries. Each tap starts the same list activity with the reply
 * type as an extra, and the activity uses that extra to choose its list. The tip is cleared in
 * onPageShow, so it is reset each time the page is shown rather than when the view is created.
 */
package com.weltezo.android.response;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.response.list.PublishLikeAndCommentLikeListActivity;
import com.weltezo.android.response.pojo.CommonReply;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseFragment;

/**
 * The "response" tab: entries to the likes received on the user's shuoshuo and on the user's
 * comments. Showing the tab clears the new-response tip.
 */
public class ResponseFragment extends WeltezoBaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_response;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both entries open the same activity; they differ only in the replyType passed.
        view.findViewById(R.id.tv_publish_like).setOnClickListener(v -> openList(CommonReply.Type.PUBLISH_LIKE));
        view.findViewById(R.id.tv_comment_like).setOnClickListener(v -> openList(CommonReply.Type.COMMENT_LIKE));
    }

    private void openList(int replyType) {
        // A click can arrive after the fragment is detached, when getContext is null. Starting an
        // activity then would throw, so the tap is dropped.
        if (getContext() == null) {
            return;
        }
        Intent intent = new Intent(getContext(), PublishLikeAndCommentLikeListActivity.class);
        intent.putExtra(PublishLikeAndCommentLikeListActivity.EXTRA_REPLY_TYPE, replyType);
        startActivity(intent);
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        // Setting 0 posts a TipEvent only when a tip was set, because ResponseTipManager ignores
        // unchanged values.
        ResponseTipManager.getInstance().setTipType(0);
    }
}
