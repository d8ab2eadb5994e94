/*
 * Callback through which the recording dialog reports either a send or a dismissal without
 * sending.
 */
package com.draratro.android.voicemsg;

public interface OnVoiceMsgDialogListener {

    void onSendBtnClick(VoiceMsgInfo voiceMsg);

    void onCancel();
}
