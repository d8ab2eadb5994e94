/*
 * Callbacks for one audio conversion, each keyed by the long task id passed in.
 */
package com.draratro.android.publish.listener;

public interface OnAudioConvertListener {

    void onConvertStart(long taskId);

    void onConvertCompleted(long taskId, String outputFile);

    void onConvertError(long taskId, Throwable throwable);
}
