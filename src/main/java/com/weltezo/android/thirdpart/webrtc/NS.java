/*
 * Wraps a native processor identified by a long handle: the constructor creates it, processFrame
 * passes PCM byte frames to it, and release frees it.
 */
package com.weltezo.android.thirdpart.webrtc;

public class NS {

    private long nativeHandle;

    private native long nativeCreate(int frameSize, int channelCount, int sampleRate);
    private native void processImpl(long handle, byte[] pcmData);
    private native void nativeRelease(long handle);

    public NS(int sampleRate, int frameMsTimes10, int channelCount) {
        // Clamps to 1 or 2 channels, e.g. 0 becomes 1 and 6 becomes 2.
        channelCount = Math.max(1, Math.min(2, channelCount));
        // The native argument order differs from the constructor's: frame value first, then
        // channels, then sample rate.
        nativeHandle = nativeCreate(frameMsTimes10, channelCount, sampleRate);
    }

    public void processFrame(byte[] pcmData) {
        processImpl(nativeHandle, pcmData);
    }

    public void release() {
        // A zero handle marks the instance as released, so a second release call does nothing.
        if (nativeHandle != 0) {
            nativeRelease(nativeHandle);
            nativeHandle = 0;
        }
    }
}
