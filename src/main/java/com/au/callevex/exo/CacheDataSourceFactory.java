/*
 * Serves ExoPlayer reads of http(s) URIs, either from a cache file named after the URI or from a
 * new HttpURLConnection. Each createDataSource call returns a source with its own open, read and
 * close state, while all sources share the cache directory and the synchronized evict. During a
 * read from position zero with a known length up to maxFileSize, the bytes are copied into a
 * ".part" file. Close turns a complete copy into the cache file and then trims the cache.
 */
package com.au.callevex.exo;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads http(s) media through a disk cache under cacheDir/exo_cache. A response read from its
 * first byte to its last is kept as one cache file when it is no larger than maxFileSize; the
 * least recently used files are dropped once the cache holds more than maxCacheSize bytes.
 */
public class CacheDataSourceFactory implements DataSource.Factory {
	private final File cacheDir;
	private final long maxCacheSize;
	private final long maxFileSize;

	public CacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize) {
		this.cacheDir = new File(context.getCacheDir(), "exo_cache");
		this.maxCacheSize = maxCacheSize;
		this.maxFileSize = maxFileSize;
	}

	@Override
	public DataSource createDataSource() {
		return new CacheDataSource();
	}

	/**
	 * The same URI string always maps to the same file name, so a later open of that URI finds the
	 * copy.
	 */
	private File cacheFile(Uri uri) {
		return new File(cacheDir, String.valueOf(uri.toString().hashCode()));
	}

	/**
	 * Deletes files oldest modification time first until the total fits, e.g. with a 10 MB limit
	 * and files of 4, 5 and 3 MB in that order, only the 4 MB one goes. Part files are excluded,
	 * so downloads in progress are neither counted nor removed.
	 */
	private synchronized void evict() {
		File[] files = cacheDir.listFiles((dir, name) -> !name.endsWith(".part"));
		if (files == null) {
			return;
		}
		List<File> list = new ArrayList<>(Arrays.asList(files));
		Collections.sort(list, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		long total = 0;
		for (File file : list) {
			total += file.length();
		}
		for (File file : list) {
			if (total <= maxCacheSize) {
				break;
			}
			long length = file.length();
			if (file.delete()) {
				total -= length;
			}
		}
	}

	private class CacheDataSource implements DataSource {
		private Uri uri;
		private RandomAccessFile cached;
		private HttpURLConnection connection;
		private InputStream input;
		private OutputStream sink;
		private File partFile;
		private long sinkLength;
		private long sinkWritten;
		private long bytesRemaining;

		@Override
		public long open(DataSpec dataSpec) throws IOException {
			uri = dataSpec.uri;
			long position = dataSpec.position;
			File file = cacheFile(uri);
			if (file.isFile()) {
				// Marks the file as just used, so evict drops it last.
				file.setLastModified(System.currentTimeMillis());
				cached = new RandomAccessFile(file, "r");
				cached.seek(position);
				// Clamped at zero, so a position past the end gives an empty read rather than a
				// negative length.
				bytesRemaining = Math.max(0, file.length() - position);
				if (dataSpec.length != DataSpec.LENGTH_UNSET) {
					bytesRemaining = Math.min(bytesRemaining, dataSpec.length);
				}
				return bytesRemaining;
			}
			connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			if (position > 0) {
				connection.setRequestProperty("Range", "bytes=" + position + "-");
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				// Releases the connection before failing; no copy has started yet.
				close();
				throw new IOException("HTTP " + code + " for " + uri);
			}
			input = connection.getInputStream();
			long length = connection.getContentLengthLong();
			// E.g. position 100 answered with 200 and length 1000: 100 bytes are skipped and 900
			// remain.
			if (position > 0 && code != HttpURLConnection.HTTP_PARTIAL) {
				// The server sent the whole body: skip to the asked position.
				long skipped = 0;
				while (skipped < position) {
					long n = input.skip(position - skipped);
					if (n <= 0) {
						throw new IOException("Position past the end of " + uri);
					}
					skipped += n;
				}
				if (length >= 0) {
					length -= position;
				}
			}
			// If the directory cannot be made, the data is still streamed, just not kept.
			if (position == 0 && length > 0 && length <= maxFileSize && (cacheDir.isDirectory() || cacheDir.mkdirs())) {
				partFile = new File(cacheDir, file.getName() + ".part");
				sink = new FileOutputStream(partFile);
				sinkLength = length;
				sinkWritten = 0;
			}
			// E.g. length 900 and spec length 500 give 500; unknown length with spec 500 gives
			// 500; with neither, read takes as much as asked.
			bytesRemaining = length >= 0 ? length : DataSpec.LENGTH_UNSET;
			if (dataSpec.length != DataSpec.LENGTH_UNSET) {
				bytesRemaining = length >= 0 ? Math.min(length, dataSpec.length) : dataSpec.length;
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
			int toRead = bytesRemaining > 0 ? (int) Math.min(bytesRemaining, length) : length;
			int read = cached != null ? cached.read(buffer, offset, toRead) : input.read(buffer, offset, toRead);
			if (read > 0) {
				if (bytesRemaining > 0) {
					bytesRemaining -= read;
				}
				if (sink != null) {
					// Each byte handed to the player also goes to the part file, so the copy grows
					// only as fast as playback reads.
					sink.write(buffer, offset, read);
					sinkWritten += read;
				}
			}
			return read;
		}

		@Override
		public Uri getUri() {
			return uri;
		}

		@Override
		public void close() throws IOException {
			try {
				if (cached != null) {
					cached.close();
				}
				if (input != null) {
					input.close();
				}
			} finally {
				cached = null;
				input = null;
				// In finally, so the connection is released and the part file settled even when
				// closing a stream throws.
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
				finishSink();
			}
		}

		/** A complete copy becomes the cache file; a partial one is thrown away. */
		private void finishSink() throws IOException {
			if (sink == null) {
				return;
			}
			sink.close();
			sink = null;
			// A copy cut short, by a spec length below the body or a close before the end, has
			// fewer bytes than sinkLength and is deleted.
			if (sinkWritten == sinkLength && partFile.renameTo(cacheFile(uri))) {
				evict();
			} else {
				partFile.delete();
			}
			partFile = null;
		}
	}
}
