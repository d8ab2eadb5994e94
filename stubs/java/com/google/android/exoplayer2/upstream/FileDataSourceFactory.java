// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry): makes FileDataSource instances.
package com.google.android.exoplayer2.upstream;

public final class FileDataSourceFactory implements DataSource.Factory {

    @Override
    public DataSource createDataSource() {
        return new FileDataSource();
    }
}
