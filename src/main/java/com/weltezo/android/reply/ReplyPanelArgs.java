package com.weltezo.android.reply;

/**
 * Receives what the user entered in a reply panel.
 */
public interface ReplyPanelArgs {

    /**
     * @param content the reply text
     * @param isVoice whether the reply was recorded rather than typed
     */
    void onReply(String content, boolean isVoice);
}
