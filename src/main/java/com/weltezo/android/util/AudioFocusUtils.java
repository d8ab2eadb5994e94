/*
 * Requests and releases full audio focus (AUDIOFOCUS_GAIN) through the application's AudioManager.
 * On Android O and above it uses the AudioFocusRequest API, and below O it uses the stream-based
 * calls on STREAM_MUSIC. Both public methods only report whether the system answered
 * AUDIOFOCUS_REQUEST_GRANTED. On O and above, each call builds a fresh AudioFocusRequest from the
 * listener it is given, so requestFocus and abandonFocus should receive the same listener
 * instance.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.draratro.android.app.AppGlobals;

/**
 * 音频焦点工具类
 */
public class AudioFocusUtils {

    /**
     * Returns true only when focus is granted at once. The listener is handed to the system on
     * all versions.
     */
    public static boolean requestFocus(AudioManager.OnAudioFocusChangeListener listener) {
        int res;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder builder =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
            // A null listener leaves the builder without one; the request still carries the gain
            // type and is sent as usual.
            if (listener != null) {
                builder.setOnAudioFocusChangeListener(listener);
            }
            AudioFocusRequest focusRequest = builder.build();
            // 申请Android O以上版本的音频焦点
            res = getAudioManager().requestAudioFocus(focusRequest);
        } else {
            // 申请Android O以下版本的音频焦点
            res = getAudioManager().requestAudioFocus(listener
                    , AudioManager.STREAM_MUSIC
                    , AudioManager.AUDIOFOCUS_GAIN);
        }
        return res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Returns true only for AUDIOFOCUS_REQUEST_GRANTED. The listener identifies the focus request.
     */
    public static boolean abandonFocus(AudioManager.OnAudioFocusChangeListener listener) {
        int res;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is rebuilt with the same gain type and listener handling as in
            // requestFocus; keep the two builders in step when changing either.
            AudioFocusRequest.Builder builder =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
            if (listener != null) {
                builder.setOnAudioFocusChangeListener(listener);
            }
            AudioFocusRequest focusRequest = builder.build();
            // 释放Android O以上版本的音频焦点
            res = getAudioManager().abandonAudioFocusRequest(focusRequest);
        } else {
            // 释放Android O以下版本的音频焦点
            res = getAudioManager().abandonAudioFocus(listener);
        }

        // Any other result, such as AUDIOFOCUS_REQUEST_FAILED, gives false.
        return res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Looked up from the application context on every call; nothing is cached between calls.
     */
    private static AudioManager getAudioManager() {
        return (AudioManager) AppGlobals.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }
}
