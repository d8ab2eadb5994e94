/*
 * Callback for the stages of sending a voice message, where each of the six methods receives the
 * VoiceMsgInfo it concerns.
 */
package com.draratro.android.voicemsg;

public interface OnVoiceMsgUploadListener {

    void onStart(VoiceMsgInfo voiceMsgInfo);

    void onError(VoiceMsgInfo voiceMsgInfo);

    void onCancel(VoiceMsgInfo voiceMsgInfo);

    void onComplete(VoiceMsgInfo voiceMsgInfo);

    void onUpload(VoiceMsgInfo voiceMsgInfo);

    void onProcess(VoiceMsgInfo voiceMsgInfo);

}
