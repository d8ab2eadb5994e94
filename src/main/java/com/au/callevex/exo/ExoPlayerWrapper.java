/*
 * Plays a list of URIs through one lazily built ExoPlayer held by a process-wide singleton,
 * optionally looping, and reports playback, loading and position events to a single PlayListener
 * together with the URI of the current window. setPlaylist builds one extractor source per URI,
 * picking a caching factory for http and https and a file factory for anything else, and prepares
 * them as one concatenated source. Decoded PCM is copied through a tee audio processor into the
 * FFT filter, which gets the sample rate and channel count on each flush. initialize must run
 * before getInstance returns anything but null, and the player is only created by the first
 * setPlaylist call with a non-empty list.
 */
package com.au.callevex.exo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import cn.uc.android.library.log.Logger2;
import com.au.callevex.fft.FFTFilter;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class ExoPlayerWrapper {
	/**
	 * Set once by initialize and never cleared, so the Context given to the first call stays held
	 * by this instance.
	 */
	private static       ExoPlayerWrapper instance;
	/**
	 * Built in the constructor on the main-looper handler and fed PCM by the audio processor once
	 * a player exists.
	 */
	private              FFTFilter        fftFilter;
	private              Context          context;
	/**
	 * Main-looper handler shared by the FFT filter, the media source event callbacks, the posted
	 * volume changes and the position poller.
	 */
	private              Handler          handler;
	/**
	 * May be null; every call site checks it before invoking a callback.
	 */
	private              PlayListener     playListener;

	/**
	 * 是否播放
	 */
	private boolean playing = false;

	/**
	 * 是否循环播放
	 */
	private boolean looping;

	/**
	 * 当前播放资源
	 */
	private List<Uri> uris;

	/**
	 * Exo-Player
	 */
	private SimpleExoPlayer player;

	/**
	 * 数据源队列
	 */
	private ConcatenatingMediaSource concatenatedSource;

	/**
	 * Each factory is created on first use and then reused for every later playlist.
	 */
	private CacheDataSourceFactory cacheSourceFactory;
	private FileDataSourceFactory plainSourceFactory;


	/**
	 * Private, so instances come only from initialize.
	 */
	private ExoPlayerWrapper(Context context) {
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
		fftFilter = new FFTFilter(handler);
		fftFilter.setMinFrequency(220);      //频率下限
		fftFilter.setMaxFrequency(16_000);   //频率上限

	}

	/**
	 * Only the first call takes effect; later calls with a different Context are ignored.
	 */
	public static void initialize(Context context) {
		if (instance == null) {
			instance = new ExoPlayerWrapper(context);
		}
	}

	/**
	 * Returns null until initialize has been called.
	 */
	public static ExoPlayerWrapper getInstance() {
		return instance;
	}

	public void setPlayListener(PlayListener playListener) {
		this.playListener = playListener;
	}

	@SuppressWarnings("WeakerAccess")
	public String getCurrentUri() {
		if (player != null && uris != null && !uris.isEmpty()) {
			Uri uri = null;
			int currentIndex = player.getCurrentWindowIndex();
			if (currentIndex < uris.size() && currentIndex >= 0) {
				uri = uris.get(currentIndex);
			}
			return uri != null ? uri.toString() : "";
		}
		return "";
	}

	/**
	 * Builds the player and attaches its listeners only when none exists, so a second call adds no
	 * duplicate listeners; returns whether a player now exists.
	 */
	private boolean ensurePlayer() {
		if (player == null) {
			com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory
					= new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
			DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
			// 渲染自定义实现
			DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context) {
				@Override
				protected AudioProcessor[] buildAudioProcessors() {
					// Replaces the default audio processors with a single tee that hands each
					// decoded buffer to the FFT filter; flush forwards the new sample rate and
					// channel count, while the encoding argument is not passed on.
					return new AudioProcessor[]{new CustomTeeAudioProcessor(new CustomTeeAudioProcessor.AudioBufferSink() {
						@Override
						public void flush(int sampleRateHz, int channelCount, int encoding) {
							fftFilter.setPcmConfig(sampleRateHz, channelCount);
						}

						@Override
						public void handleBuffer(ByteBuffer buffer) {
							fftFilter.processPcm(buffer);
						}
					})};
				}
			};
			// 缓冲策略
			DefaultAllocator allocator = new DefaultAllocator(true, 4096);
			DefaultLoadControl loadControl = new DefaultLoadControl(allocator);
			player = ExoPlayerFactory.newSimpleInstance(context, renderersFactory, trackSelector, loadControl);
			// The shared listener drives the state callbacks and starts or stops the position
			// poller.
			player.addListener(playerEventListener);
			player.addAudioDebugListener(new AudioRendererEventListener() {
				@Override
				public void onAudioEnabled(DecoderCounters counters) {
				}

				@Override
				public void onAudioSessionId(int audioSessionId) {
					// Forwards the session id together with the URI of the current window, which
					// can be empty if the id arrives before a playlist is set.
					if (playListener != null) {
                        playListener.onAudioSessionId(getCurrentUri(), audioSessionId);
                    }
				}

				@Override
				public void onAudioDecoderInitialized(String decoderName,
				                                      long initializedTimestampMs, long initializationDurationMs) {
				}

				@Override
				public void onAudioInputFormatChanged(Format format) {
				}

				@Override
				public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
				}

				@Override
				public void onAudioDisabled(DecoderCounters counters) {
				}
			});
		}
		return player != null;
	}

	public void setPlaylist(List<Uri> uris) {
		// A null or empty list returns at once, leaving the current playlist, source and player
		// untouched.
		if (uris == null || uris.isEmpty()) {
			return;
		}
		// Stopping with reset drops the previous source before the new one is prepared.
		if (player != null) {
			stop();
		}
		ensurePlayer();
		// Copied, so later changes to the caller's list cannot shift the indices getCurrentUri
		// relies on.
		this.uris = new ArrayList<>(uris);
		MediaSource[] mediaSources = new MediaSource[uris.size()];
		MediaSourceEventListener eventListener = new MediaSourceEventListener() {
			@Override
			public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
				Logger2.debug("Exo-PlayerWrapper", "onMediaPeriodCreated, windowIndex:" + windowIndex);
			}

			@Override
			public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
				// The player is non-null here because ensurePlayer ran before this listener was
				// attached.
				int playState = player.getPlaybackState();
                Logger2.info("Exo-PlayerWrapper", "onMediaPeriodReleased, windowIndex:" + windowIndex + ", playState:" + playState);

				// Forwarded only while the player is READY, so releases that happen while idle,
				// buffering or after a stop are just logged.
				if (playListener != null && playState == Player.STATE_READY) {
					playListener.onPeriodReleased(getCurrentUri());
				}
			}

			@Override
			public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
			                          MediaSourceEventListener.LoadEventInfo loadEventInfo,
			                          MediaSourceEventListener.MediaLoadData mediaLoadData) {
				Logger2.debug("Exo-PlayerWrapper", "onLoadStarted, windowIndex:" + windowIndex);

				// The URI passed is the one currently playing rather than uris.get(windowIndex),
				// so while a later item preloads, the loading state is reported against the
				// current item.
				if (playListener != null) {
					playListener.onLoadingChanged(getCurrentUri(), true);
				}
			}

			@Override
			public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
			                            MediaSourceEventListener.LoadEventInfo loadEventInfo,
			                            MediaSourceEventListener.MediaLoadData mediaLoadData) {
				Logger2.debug("Exo-PlayerWrapper", "onLoadCompleted, windowIndex:" + windowIndex);

				if (playListener != null) {
					playListener.onLoadingChanged(getCurrentUri(), false);
				}
			}

			@Override
			public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
			                           MediaSourceEventListener.LoadEventInfo loadEventInfo,
			                           MediaSourceEventListener.MediaLoadData mediaLoadData) {
				Logger2.warn("Exo-PlayerWrapper", "onLoadCanceled, windowIndex:" + windowIndex);

				if (playListener != null) {
					playListener.onLoadingChanged(getCurrentUri(), false);
				}
			}

			@Override
			public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
			                        MediaSourceEventListener.LoadEventInfo loadEventInfo,
			                        MediaSourceEventListener.MediaLoadData mediaLoadData,
			                        IOException error, boolean wasCanceled) {
				Logger2.error("Exo-PlayerWrapper", "onLoadError, windowIndex:" + windowIndex
						+ ", eventInfo:" + loadEventInfo + ", error:" + error + ", wasCanceled:" + wasCanceled);

				// Only notifies; nothing here stops the player or moves on to the next item.
				if (playListener != null) {
					playListener.onLoadError(getCurrentUri());
				}
			}

			@Override
			public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
				Logger2.debug("Exo-PlayerWrapper", "onReadingStarted, windowIndex:" + windowIndex);
			}

			@Override
			public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
			                                MediaSourceEventListener.MediaLoadData mediaLoadData) {
				Logger2.debug("Exo-PlayerWrapper", "onUpstreamDiscarded, windowIndex:" + windowIndex);
			}

			@Override
			public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
			                                      MediaSourceEventListener.MediaLoadData mediaLoadData) {
				Logger2.debug("Exo-PlayerWrapper", "onDownstreamFormatChanged, windowIndex:" + windowIndex);
			}
		};

		// Source i is built from the URI at index i, so window i of the concatenated source
		// matches uris.get(i).
		for (int i = 0; i < this.uris.size(); i++) {
			Logger2.debug("Exo-PlayerWrapper", "uri:" + uris.get(i));
			// Produces DataSource instances through which media data is loaded.
			DataSource.Factory dataSourceFactory = isHttpUri(this.uris.get(i))
                    ? getCacheSourceFactory()
                    : getPlainSourceFactory();
			mediaSources[i] = new ExtractorMediaSource(this.uris.get(i),
                    dataSourceFactory,               //装载工厂
					new DefaultExtractorsFactory(),  //数据提取器工厂
					handler,
					null);
		}
		// Kept in a field so setPlaying can prepare the same source again after the player falls
		// back to IDLE.
		concatenatedSource = new ConcatenatingMediaSource(mediaSources);
		//noinspection ConstantConditions
		concatenatedSource.addEventListener(handler, eventListener);
		// The looping flag is read here and when re-preparing from idle, so setLooping takes effect
		// on the next setPlaylist call or play from idle.
		if (looping) {
			Logger2.debug("Exo-PlayerWrapper", "准备循环播放,源:" + this.uris.size());
			player.prepare(new LoopingMediaSource(concatenatedSource));
		} else {
			Logger2.debug("Exo-PlayerWrapper", "准备单次播放,源:" + this.uris.size());
			player.prepare(concatenatedSource);
		}
	}

	private boolean isHttpUri(Uri uri) {
		String uriStr = uri.toString().toLowerCase();
		return uriStr.startsWith("http:") || uriStr.startsWith("https:");
	}

	private CacheDataSourceFactory getCacheSourceFactory() {
		if (cacheSourceFactory == null) {
			// Built once and shared by every http or https source across playlists.
			cacheSourceFactory = new CacheDataSourceFactory(context, 1024 * 1024 * 1024, 20 * 1024 * 1024);
		}
		return cacheSourceFactory;
	}

	private FileDataSourceFactory getPlainSourceFactory() {
		if (plainSourceFactory == null) {
			plainSourceFactory = new FileDataSourceFactory();
		}
		return plainSourceFactory;
	}

	/**
	 * Does nothing before the first playlist, because no player exists yet.
	 */
	public void setPlaying(boolean play) {
		if (player == null) {
			return;
		}
		switch (player.getPlaybackState()) {
            // From IDLE only a play request acts: it prepares the kept source again, wrapped in a
            // new looping source if looping is set at that moment, then starts; a pause from IDLE
            // leaves even the playing flag unchanged.
            case Player.STATE_IDLE:
                Logger2.debug("Exo-PlayerWrapper", play ? "play from idle" : "pause from idle");
                if (play) {
                    player.prepare(looping ? new LoopingMediaSource(concatenatedSource) : concatenatedSource);
                    playing = play;
                    player.setPlayWhenReady(play);
                }
                break;

            // In these states the flag and playWhenReady simply follow the request; play from
            // ENDED sets the flag without seeking back.
            case Player.STATE_READY:
            case Player.STATE_BUFFERING:
            case Player.STATE_ENDED:
                Logger2.debug("Exo-PlayerWrapper", play ? "play" : "pause");
                playing = play;
                player.setPlayWhenReady(play);
                break;

            default:
		}
	}

	public void setVolume(float vol) {
		if (player != null) {
			// Posted to the main handler rather than applied directly, so the change happens on
			// the main looper; a getVolume made straight after may still return the old value.
			handler.post(() -> applyVolume(vol));
		}
	}

	private void applyVolume(float vol) {
		player.setVolume(vol);
	}

	public float getVolume() {
		if (player != null) {
			return player.getVolume();
		}
		// -1 means no player exists yet.
		return -1f;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	/**
	 * Resets the player and drops its source, leaving it in IDLE, so a later setPlaying(true)
	 * prepares the kept concatenated source again.
	 */
	public void stop() {
		if (player != null) {
			playing = false;
			player.stop(true);
			Logger2.debug("Exo-PlayerWrapper", "stop");
		}
	}

	/**
	 * Returns the requested state, which can be true while the player is still buffering.
	 */
	public boolean isPlaying() {
		return playing;
	}

	public void seekTo(long pos) {
		if (player != null) {
			player.seekTo(pos);
		}
	}

	public long getPosition() {
		if (player != null) {
			return player.getCurrentPosition();
		}
		return 0;
	}

	public long getDuration() {
		return player != null ? player.getDuration() : 0;
	}

	public int getPlaybackState() {
		// Without a player this reports IDLE, the same as a stopped player.
		return player != null ? player.getPlaybackState() : Player.STATE_IDLE;
	}

	public int getAudioSessionId() {
		if (player == null) {
			// -1 means no player exists yet.
			return -1;
		}
		return player.getAudioSessionId();
	}

	/**
	 * Attached once in ensurePlayer; maps ExoPlayer state changes onto PlayListener callbacks and
	 * controls the position poller.
	 */
	private com.google.android.exoplayer2.Player.EventListener playerEventListener
			= new com.google.android.exoplayer2.Player.EventListener() {
		@Override
		public void onPositionDiscontinuity(int reason) {
			if (playListener != null) {
                // Passes the URI of the window playing after the jump, since getCurrentUri reads
                // the index at the time of the callback.
                playListener.onPositionDiscontinuity(getCurrentUri(), reason);
            }
		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {
		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			switch (playbackState) {
                case Player.STATE_IDLE:
                    Logger2.info("Exo-PlayerWrapper", "ExoPlayer idle!");
                    if (playListener != null) {
                        playListener.onIdle(getCurrentUri());
                    }
                    break;

                case Player.STATE_BUFFERING:
                    Logger2.info("Exo-PlayerWrapper", "Playback buffering!");
                    if (playListener != null) {
                        playListener.onBuffering(getCurrentUri(), player.getBufferedPosition());
                    }
                    break;

                case Player.STATE_READY:
                    Logger2.info("Exo-PlayerWrapper", "ExoPlayer ready! pos: " + player.getCurrentPosition()
                            + " max: " + formatTime((int) player.getDuration()));
                    // onReady fires only when play is requested and the position is 0, so resuming
                    // mid-item after a pause does not repeat it.
                    if (playWhenReady && player.getCurrentPosition() == 0) {
                        if (playListener != null) {
                            playListener.onReady(getCurrentUri(), player.getDuration());
                        }
                    }
                    // Each READY while playing removes any pending post before posting again, so
                    // at most one poller is queued; pausing in READY removes it.
                    if (playing) {
                        handler.removeCallbacks(positionUpdater);
                        handler.postDelayed(positionUpdater, 500);
                    } else {
                        handler.removeCallbacks(positionUpdater);
                    }
                    break;

                case Player.STATE_ENDED:
                    Logger2.info("Exo-PlayerWrapper", "Playback ended!");
                    // Clears the flag so isPlaying agrees with the end of playback; the poller
                    // stops on its own because the state is no longer READY.
                    playing = false;
                    if (playListener != null) {
                        playListener.onEnded(getCurrentUri());
                    }
                    break;

                default:
                    Logger2.info("Exo-PlayerWrapper", "ExoPlayer state:" + playbackState);
            }
		}
	};

	/**
	 * Splits milliseconds into h:mm:ss, or mm:ss when under an hour; e.g. 3725000 ms is 3725 s,
	 * giving 1 hour, 62 % 60 = 2 minutes and 5 seconds, so "1:02:05", while 65000 ms gives
	 * "01:05".
	 */
	private String formatTime(int time) {
		StringBuilder timeString = new StringBuilder();
		Formatter formatter = new Formatter(timeString, Locale.getDefault());
		int totalSeconds = time / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		timeString.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	/**
	 * Reports the position every 500 ms while the player stays READY; once the state changes it
	 * returns without posting again, and the next READY with playing set restarts it.
	 */
	private Runnable positionUpdater = new Runnable() {
		public void run() {
			if (player == null || player.getPlaybackState() != Player.STATE_READY) {
				return;
			}
			if (playListener != null) {
				long pos = player.getCurrentPosition();
				playListener.onPosition(getCurrentUri(), pos);
			}
			handler.postDelayed(this, 500);
		}
	};

	/**
	 * Returns the same filter instance that the audio processor feeds.
	 */
	public FFTFilter getFftFilter() {
		return fftFilter;
	}

	/**
	 * Every callback receives the URI of the current window, or an empty string when it cannot be
	 * resolved.
	 */
	public interface PlayListener {
		void onBuffering(String uri, long pos);

		void onReady(String uri, long duration);

		void onEnded(String uri);

		void onIdle(String uri);

		void onPeriodReleased(String uri);

		void onLoadingChanged(String uri, boolean loading);

		void onLoadError(String uri);

		void onAudioSessionId(String uri, int audioSessionId);

		void onPosition(String uri, long pos);

		void onPositionDiscontinuity(String uri, int reason);
	}

}
