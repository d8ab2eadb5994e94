/*
 * Contract for a readable, skippable audio source with length, path and cleanup.
 */
package com.weltezo.android.player;

public interface IAudioDataSource {

    int read(int bufferSize, byte[] buffer, int length);

    long getLength();

    void skip(long offSet);

    String getFilePath();

    void destroy();
}
