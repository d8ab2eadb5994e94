/*
 * End-of-batch callbacks: failure with a code and message, cancel, or completion.
 */
package com.draratro.android.publish.listener;

public interface OnWholeFileUploadListener {
    void onFailure(int code, String msg);
    void onAllCancel();
    void onAllCompleted();
}
