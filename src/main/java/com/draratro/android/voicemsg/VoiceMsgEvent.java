/*
 * Event-bus payload that VoiceMsgUploader posts on each state change.
 */
package com.draratro.android.voicemsg;

public class VoiceMsgEvent {

    public VoiceMsgInfo info;


    public VoiceMsgEvent(VoiceMsgInfo info) {
        this.info = info;
    }
}
