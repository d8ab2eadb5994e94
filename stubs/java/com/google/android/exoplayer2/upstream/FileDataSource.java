// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): reads a local file.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource implements DataSource {

    private RandomAccessFile file;
    private Uri uri;
    private long bytesRemaining;

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        // This stub rejects any scheme but file or none; the library's FileDataSource opens
        // uri.getPath() whatever the scheme and wraps IOExceptions in FileDataSourceException.
        String path = "file".equals(uri.getScheme()) || uri.getScheme() == null ? uri.getPath() : null;
        if (path == null) {
            throw new IOException("Not a file uri: " + uri);
        }
        file = new RandomAccessFile(path, "r");
        file.seek(dataSpec.position);
        bytesRemaining = dataSpec.length == DataSpec.LENGTH_UNSET
                ? file.length() - dataSpec.position : dataSpec.length;
        if (bytesRemaining < 0) {
            throw new IOException("Position past the end of " + uri);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return -1;
        }
        int read = file.read(buffer, offset, (int) Math.min(bytesRemaining, length));
        if (read > 0) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        if (file != null) {
            try {
                file.close();
            } finally {
                file = null;
            }
        }
    }
}
