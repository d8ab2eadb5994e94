// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by
// any registry): the player. Decoding and output are handed on to android.media.MediaPlayer, one
// per playlist item; bytes come through each item's DataSource (raw resources are opened by the
// player itself). The state machine IDLE -> BUFFERING -> READY -> ENDED, playWhenReady, seeking and
// the listener / media-source events follow the calls made on it. Decoded PCM stays inside
// MediaPlayer, so the audio processors are built and kept but are not fed.
package com.google.android.exoplayer2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each playlist item gets its own MediaPlayer, created in startItem and released in releaseItem.
 * Callbacks from a player that has since been replaced are dropped by comparing it with the
 * mediaPlayer field. On completion the player either moves windowIndex on, wrapping when the
 * source loops, or ends.
 */
public class SimpleExoPlayer implements Player {

    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final int TRACK_TYPE_AUDIO = 1;

    private final Context context;
    private final AudioProcessor[] audioProcessors;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AudioRendererEventListener> audioDebugListeners = new CopyOnWriteArrayList<>();

    private MediaSource mediaSource;
    private final List<ExtractorMediaSource> items = new ArrayList<>();
    private int windowIndex;
    private MediaSource.MediaPeriodId periodId;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private long loadStartMs;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    private int bufferedPercent;
    private long pendingSeekMs;
    private int audioSessionId;

    SimpleExoPlayer(Context context, AudioProcessor[] audioProcessors) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.audioProcessors = audioProcessors;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addAudioDebugListener(AudioRendererEventListener listener) {
        audioDebugListeners.add(listener);
    }

    public void prepare(MediaSource source) {
        releaseItem();
        mediaSource = source;
        items.clear();
        source.collectItems(items);
        windowIndex = 0;
        pendingSeekMs = 0;
        if (items.isEmpty()) {
            setPlaybackState(STATE_ENDED);
            return;
        }
        startItem();
    }

    private void startItem() {
        final int index = windowIndex;
        final ExtractorMediaSource item = items.get(index);
        final MediaSource.MediaPeriodId id = new MediaSource.MediaPeriodId(item.getUri());
        periodId = id;
        prepared = false;
        bufferedPercent = 0;
        setPlaybackState(STATE_BUFFERING);
        loadStartMs = SystemClock.elapsedRealtime();
        dispatch(l -> l.onMediaPeriodCreated(index, id));
        // bytesLoaded is always reported as 0 here, while the library reports the bytes actually
        // loaded.
        dispatch(l -> l.onLoadStarted(index, id, loadInfo(item, 0), loadData()));

        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setVolume(volume, volume);
        player.setOnPreparedListener(mp -> {
            if (mp != mediaPlayer) {
                return;
            }
            prepared = true;
            dispatch(l -> l.onLoadCompleted(index, id, loadInfo(item, 0), loadData()));
            dispatch(l -> l.onReadingStarted(index, id));
            // onAudioEnabled and onAudioSessionId fire only when MediaPlayer's session id changes,
            // with counters that are never filled in, and onAudioDisabled is never called; the
            // library sends enable and disable events as its audio renderer is enabled and
            // disabled.
            if (mp.getAudioSessionId() != audioSessionId) {
                audioSessionId = mp.getAudioSessionId();
                for (AudioRendererEventListener l : audioDebugListeners) {
                    l.onAudioEnabled(new DecoderCounters());
                    l.onAudioSessionId(audioSessionId);
                }
            }
            if (pendingSeekMs > 0) {
                mp.seekTo((int) pendingSeekMs);
                pendingSeekMs = 0;
            }
            if (playWhenReady) {
                mp.start();
            }
            setPlaybackState(STATE_READY);
        });
        player.setOnBufferingUpdateListener((mp, percent) -> bufferedPercent = percent);
        player.setOnCompletionListener(mp -> {
            if (mp != mediaPlayer) {
                return;
            }
            if (windowIndex + 1 < items.size() || mediaSource.isLooping()) {
                releaseItem();
                windowIndex = (windowIndex + 1) % items.size();
                for (Player.EventListener l : listeners) {
                    l.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION);
                }
                startItem();
            } else {
                setPlaybackState(STATE_ENDED);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) {
                fail(index, id, item, new IOException("MediaPlayer error " + what + "/" + extra));
            }
            return true;
        });
        try {
            Uri uri = item.getUri();
            if (RawResourceDataSource.RAW_RESOURCE_SCHEME.equals(uri.getScheme())) {
                int resId = Integer.parseInt(uri.getLastPathSegment());
                try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(new DataSourceAdapter(item.getDataSourceFactory(), uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(index, id, item, e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }

    private void fail(int index, MediaSource.MediaPeriodId id, ExtractorMediaSource item, IOException error) {
        dispatch(l -> l.onLoadError(index, id, loadInfo(item, 0), loadData(), error, false));
        item.notifyLoadError(error);
        releaseItem();
        ExoPlaybackException exception = new ExoPlaybackException("Source error", error);
        for (Player.EventListener l : listeners) {
            l.onPlayerError(exception);
        }
        setPlaybackState(STATE_IDLE);
    }

    private MediaSourceEventListener.LoadEventInfo loadInfo(ExtractorMediaSource item, long bytes) {
        return new MediaSourceEventListener.LoadEventInfo(item.getUri(), SystemClock.elapsedRealtime() - loadStartMs, bytes);
    }

    private MediaSourceEventListener.MediaLoadData loadData() {
        return new MediaSourceEventListener.MediaLoadData(TRACK_TYPE_AUDIO, prepared ? getDuration() : TIME_UNSET);
    }

    private void dispatch(MediaSource.EventDispatch event) {
        if (mediaSource != null) {
            mediaSource.dispatch(event);
        }
    }

    private void releaseItem() {
        MediaPlayer player = mediaPlayer;
        if (player == null) {
            return;
        }
        mediaPlayer = null;
        prepared = false;
        player.release();
        final int index = windowIndex;
        final MediaSource.MediaPeriodId id = periodId;
        dispatch(l -> l.onMediaPeriodReleased(index, id));
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        for (Player.EventListener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && prepared && playbackState == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        notifyStateChanged();
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(long positionMs) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo((int) positionMs);
            if (playbackState == STATE_ENDED) {
                setPlaybackState(STATE_READY);
                if (playWhenReady) {
                    mediaPlayer.start();
                }
            }
        } else {
            pendingSeekMs = positionMs;
        }
        for (Player.EventListener l : listeners) {
            l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
    }

    /** Stops playback; with reset the playlist is dropped as well, and prepare must be called again. */
    public void stop(boolean reset) {
        releaseItem();
        if (reset) {
            items.clear();
            mediaSource = null;
            windowIndex = 0;
        }
        pendingSeekMs = 0;
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        stop(true);
        listeners.clear();
        audioDebugListeners.clear();
        for (AudioProcessor processor : audioProcessors) {
            processor.reset();
        }
    }

    public long getCurrentPosition() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return pendingSeekMs;
    }

    public long getDuration() {
        if (mediaPlayer != null && prepared) {
            int duration = mediaPlayer.getDuration();
            return duration < 0 ? TIME_UNSET : duration;
        }
        return TIME_UNSET;
    }

    public long getBufferedPosition() {
        long duration = getDuration();
        if (duration == TIME_UNSET) {
            return getCurrentPosition();
        }
        // Buffered position is estimated from MediaPlayer's buffering percent rather than tracked
        // from loaded media as in the library: with a duration of 200000 ms and 50 percent it
        // gives 100000, unless the current position is already further.
        return Math.max(getCurrentPosition(), duration * bufferedPercent / 100);
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(this.volume, this.volume);
        }
    }

    public float getVolume() {
        return volume;
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    /** Lets MediaPlayer read an item through its DataSource, reopening it when a read jumps. */
    private static final class DataSourceAdapter extends MediaDataSource {
        private final DataSource.Factory factory;
        private final Uri uri;
        private DataSource source;
        private long position = -1;
        private long size = DataSpec.LENGTH_UNSET;

        DataSourceAdapter(DataSource.Factory factory, Uri uri) {
            this.factory = factory;
            this.uri = uri;
        }

        @Override
        public synchronized int readAt(long pos, byte[] buffer, int offset, int length) throws IOException {
            if (size != DataSpec.LENGTH_UNSET && pos >= size) {
                return -1;
            }
            if (source == null || pos != position) {
                closeSource();
                source = factory.createDataSource();
                long length0 = source.open(new DataSpec(uri, pos, DataSpec.LENGTH_UNSET));
                if (length0 != DataSpec.LENGTH_UNSET) {
                    size = pos + length0;
                }
                position = pos;
            }
            int read = source.read(buffer, offset, length);
            if (read > 0) {
                position += read;
            }
            return read;
        }

        @Override
        public synchronized long getSize() throws IOException {
            if (size == DataSpec.LENGTH_UNSET && source == null) {
                source = factory.createDataSource();
                long length = source.open(new DataSpec(uri));
                position = 0;
                if (length != DataSpec.LENGTH_UNSET) {
                    size = length;
                }
            }
            return size;
        }

        private void closeSource() throws IOException {
            if (source != null) {
                DataSource old = source;
                source = null;
                old.close();
            }
        }

        @Override
        public synchronized void close() throws IOException {
            closeSource();
        }
    }
}
