/*
 * Bundles a chat session with publish and comment ids; the session is fixed at construction, while
 * the ids can be reassigned.
 */
package com.weltezo.android.polo;

import com.weltezo.android.message.db.entity.ChatSessionMinimal;

public class CommentChatSessionArg {
    public final ChatSessionMinimal sess;
    public long publishId;
    public long commentId;

    public CommentChatSessionArg(ChatSessionMinimal sess, long publishId, long commentId) {
        this.sess = sess;
        this.publishId = publishId;
        this.commentId = commentId;
    }
}
