/*
 * Callback contract for a batch of image uploads: all completed, a coded failure, or all
 * cancelled.
 */
package com.draratro.android.edit.listener;

public interface OnWholeImageUploadListener {

    void onAllCompleted();

    void onFailure(int code, String msg);

    void onAllCancel();
}
