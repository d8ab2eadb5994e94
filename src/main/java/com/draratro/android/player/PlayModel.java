package com.draratro.android.player;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.callevex.PlayCommand;
import com.au.callevex.PlayEvent;
import com.au.callevex.PlayStatus;
import com.au.beldelix.scheduling.Asserts;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.Stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps one current playable per player id. It sends PlayCommands to that player and turns the
 * matching PlayEvents into callbacks and play statistics.
 */
public class PlayModel<T extends IPlayable> {

    /**
     * Keyed by playerId. A later model with the same id replaces the entry, and destroy() removes
     * the entry by id.
     */
    private static final Map<String, PlayModel> registry = new ConcurrentHashMap<>();

    protected T currentPlayable;
    protected boolean prepared = false;
    protected String playerId;
    protected Callback<T> callback;
    /**
     * 0 means no play segment is being timed; reportStart and reportStat test for that.
     */
    private long playStartTime;
    private int replayCount;
    /**
     * Time played before pauses, added to the running segment when stats are reported.
     */
    private long playedDuration;
    private String page;
    private StatArgs statArgs;
    /**
     * Set after a kick, so the next counted replay reports elapsed time instead of the full
     * duration.
     */
    private boolean positionReset;
    private PostStatEndListener statEndListener;

    public PlayModel(@NonNull String playerId, String page, StatArgs<T> statArgs, Callback<T> callback) {
        this.playerId = playerId;
        this.callback = callback;
        this.page = page;
        this.statArgs = statArgs;
        // Undone in destroy(), together with the registry entry.
        EventBus.getDefault().register(this);
        registry.put(this.playerId, this);
    }

    public void setPage(String page) {
        this.page = page;
    }

    public T getCurrentPlayable() {
        return this.currentPlayable;
    }

    public boolean isPlaying() {
        return currentPlayable != null && currentPlayable.playing();
    }

    public void pause2() {
        if (currentPlayable != null && currentPlayable.playing()) {
            pausePlayable(currentPlayable);
        }
    }

    public void resume() {
        if (currentPlayable != null && !currentPlayable.playing()) {
            playPlayable(currentPlayable);
        }
    }

    protected void pausePlayable(T playable) {
        // Folds the running segment into playedDuration. For example, 3000 ms played before this
        // pause adds 3000.
        long now = SystemClock.elapsedRealtime();
        if (playStartTime > 0) {
            playedDuration += (now - playStartTime);
            playStartTime = 0;
        }
        playable.playing(false);
        PlayCommand.builder(playerId).prepare().send();
        if (callback != null) {
            callback.onPause(playable);
        }
    }

    private void playPlayable(T playable) {
        startPlayable(playable, false);
    }

    private void startPlayable(T playable, boolean reload) {
        // Starts a new timed segment; time before earlier pauses stays in playedDuration.
        playStartTime = SystemClock.elapsedRealtime();
        playable.playing(true);
        PlayCommand.builder(playerId)
                .putHeaderReload(playable.playId(), playable.url(), reload)
                .setAutoStart(true)
                .send();
        if (callback != null) {
            callback.onPlay(playable);
        }
    }

    /**
     * Tapping the current item toggles it: a playing item is paused, a paused one is restarted
     * with reload. A different item stops the old one, and the new one is loaded only if it has a
     * URL.
     */
    public void play2(T playable) {
        if (playable == null) {
            return;
        }
        T previous = currentPlayable;
        if (playable == currentPlayable) {
            if (playable.playing()) {
                pausePlayable(playable);
            } else {
                startPlayable(playable, true);
            }
        } else {
            // A new item without a URL is never loaded or made current.
            boolean haveUrl = playable.url() != null && !playable.url().isEmpty();

            if (currentPlayable != null) {
                currentPlayable.playing(false);
                currentPlayable.progress(0d);
                if (haveUrl) {
                    // Cleared only when a replacement will be loaded. Otherwise the old item stays
                    // current, though stopped.
                    currentPlayable = null;
                }

                if (callback != null && previous != null) {
                    // Reports the old item's stats before loadPlayable resets replayCount for the
                    // new one.
                    stopPlayable(previous);
                }
            } else if (!haveUrl) {//无播放任务，并非新任务，直接返回
                if (callback != null && previous != null) {
                    stopPlayable(previous);
                }
                return;
            }
            if (haveUrl) {
                //播放一首新歌
                boolean success = loadPlayable(playable);
                Asserts.assertTrue(success);
                currentPlayable = playable;
                currentPlayable.playing(true);
                currentPlayable.progress(0d);
                if (callback != null) {
                    callback.onPlay(currentPlayable);
                }
            }
        }
    }

    public void seekTo(long offset) {
        PlayCommand.builder(playerId).seek(offset).send();
    }

    public void stop() {
        PlayCommand.builder(playerId).release().send();
    }

    protected boolean loadPlayable(T playable) {
        prepared = false;
        // Replays are counted per loaded item, so the count restarts for each new one.
        resetCounters();
        return PlayCommand.builder(playerId).putHeader(playable.playId(), playable.url()).send();
    }

    protected void resetCounters() {
        replayCount = 0;
    }

    private void releasePlayable(T playable) {
        PlayCommand.builder(playerId).pause().send();
        if (playable != null) {
            playable.reset();
            stopPlayable(playable);
        }
    }

    public void release() {
        T p = currentPlayable;
        // Cleared before releasing, so callbacks fired during release see no current item.
        currentPlayable = null;
        releasePlayable(p);
    }

    protected void stopPlayable(T p) {
        reportStat(p, false);
        if (callback != null) {
            double progress = p.progress();
            // reset() clears state, but the progress is put back so onStop still carries where
            // playback stopped.
            p.reset();
            p.progress(progress);
            callback.onStop(p);
        }
    }

    private void reportStat(T playable, boolean ended) {
        // Reports nothing unless time was played, so a stop followed by an end sends only one
        // hit. Items without a name are skipped too.
        if (playable == null || (playStartTime == 0 && playedDuration == 0)) {
            return;
        }

        String name = playable.name();
        if (TextUtils.isEmpty(name)) {
            return;
        }
        long timestamp;
        // At a natural end, the full duration is reported. Otherwise the earlier played time is
        // added to the running segment, e.g. 4000 + 1500 = 5500 ms.
        if (ended) {
            timestamp = playable.duration();
        } else {
            timestamp = playedDuration + (playStartTime > 0 ? SystemClock.elapsedRealtime() - playStartTime : 0);
        }
        // Reset before the hit is built, so timing restarts even if sending throws, which the
        // catch swallows.
        playStartTime = 0;
        playedDuration = 0;
        positionReset = false;
        // timestamp is cast to int only for the log; the hit carries the full long.
        AppLogger.info("Page:%s, %s, play ts:%d, replayNum:%d, progress:%f, duration:%d",
                page, name, (int) timestamp, replayCount, playable.progress(), playable.duration());
        try {
            Stat.HitBuilder builder = Stat.customHit(page, name)
                                         .intProperty("qe_play_status", 2);
            if (statArgs != null) {
                statArgs.appendTo(playable, builder);
            }
            builder
                    .longProperty("qe_post_ts", timestamp)
                    .intProperty("qe_replay_num", replayCount)
                    .send2();
        } catch (Throwable ignored) {
            // stat errors are ignored
        }
        if (statEndListener != null) {
            statEndListener.afterStatPlayEnd(playable, timestamp);
        }
    }


    protected void setDuration(long duration) {
        if (currentPlayable != null) {
            currentPlayable.duration(duration);
        }
    }

    protected void notifyLoadState(int bufferingPercent) {
        T p = currentPlayable;
        if (p != null && callback != null) {
            // A value of 0 reports onLoadEnd; any other value reports onLoadStart.
            if (bufferingPercent == 0) {
                callback.onLoadEnd(p);
            } else {
                callback.onLoadStart(p);
            }
        }
    }

    protected void updateProgress(long ms) {
        T p = currentPlayable;
        if (p != null && p.duration() > 0) {
            // The duration() > 0 check above prevents division by zero. Progress is a percentage,
            // e.g. 30000 of 120000 ms gives 25.0.
            double percent = ((double) ms / currentPlayable.duration());
            currentPlayable.progress(percent * 100);
            if (callback != null) {
                callback.onProgress(currentPlayable);
            }
        }
    }

    protected void notifyPlayEnd() {
        T p = currentPlayable;
        if (p != null) {
            p.reset();
            if (callback != null) {
                callback.onPlayEnd(currentPlayable);
            }
        }
    }

    protected void notifyLoadError() {
        T p = currentPlayable;
        if (p != null) {
            p.playing(false);
            // Captured before release() nulls currentPlayable, so the error callback still gets
            // the failed item.
            T failed = currentPlayable;
            release();
            if (callback != null) {
                callback.onLoadError(failed);
            }
        }
    }

    protected void notifyKicked() {
        T p = currentPlayable;
        // onKicked can receive null when nothing was current.
        currentPlayable = null;
        if (callback != null) {
            callback.onKicked(p);
        }
    }

    public String getPlayerId() {
        return playerId;
    }

    protected boolean isSamePlayer(String playerId) {
        return this.playerId.equalsIgnoreCase(playerId);
    }

    private void reportStart() {
        // Starts only when no segment is running, so repeated events neither restart timing nor
        // send extra start hits.
        if (currentPlayable == null || playStartTime != 0) {
            return;
        }
        playStartTime = SystemClock.elapsedRealtime();

        Stat.HitBuilder builder = Stat.customHit(page, currentPlayable.name())
                                     .intProperty("qe_play_status", 1);
        if (statArgs != null) {
            statArgs.appendTo(currentPlayable, builder);
        }
        builder.send2();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayResponse(PlayEvent event) {
        // Events for other player ids are ignored; ids match ignoring case.
        if (event == null || !isSamePlayer(event.globalId)) {
            return;
        }
        switch (event.code) {
            case 54: {
                reportStart();
            }
            break;

            case 53: {
                notifyLoadState((int) event.reserved);
                break;
            }

            case 57: {
                notifyLoadError();
            }
            break;

            case 52: {
                if (currentPlayable != null) {
                    reportStat(currentPlayable, true);
                }
                notifyPlayEnd();
            }
            break;

            case 51: {
                prepared = true;
                reportStart();
                setDuration(event.reserved);
            }
            break;

            case 55: {
                reportStart();
                updateProgress(event.reserved);
            }
            break;

            case 20: {
                if (callback != null) {
                    callback.onQueryInfo(event.status);
                }
            }
            break;

            case 60: {
                // playback restarted after having played: count a replay
                if (event.reserved == 0 && currentPlayable != null && prepared &&
                    playStartTime > 0 && (playedDuration > 0 || SystemClock.elapsedRealtime() - playStartTime > 500)) {
                    // Counts a restart only after 500 ms in the current segment or some earlier
                    // played time. The end stat goes out before replayCount grows, so it carries
                    // the old count.
                    reportStat(currentPlayable, !positionReset);
                    replayCount++;
                    reportStart();
                }
            }
            break;

            case 1: {
                if (currentPlayable != null) {
                    currentPlayable.playing(false);
                    if (callback != null) {
                        callback.onPause(currentPlayable);
                    }
                }
            }
            break;

            case 2: {
                if (currentPlayable != null) {
                    stopPlayable(currentPlayable);
                }
            }
            break;

            case 50: {
                updateProgress(event.reserved);
                // Progress and stats use currentPlayable before notifyKicked clears it.
                reportStat(currentPlayable, false);
                positionReset = true;
                notifyKicked();
            }
            break;

            case 58: {
                AppLogger.debug("audio session id:%d", event.reserved);
                if (callback != null) {
                    callback.onAudioSessionId((int) event.reserved);
                }
            }
            break;

            default:
                break;
        }
    }

    public void destroy() {
        registry.remove(playerId);
        if (currentPlayable != null) {
            release();
        }
        EventBus.getDefault().unregister(this);
    }

    public interface PostStatEndListener<T extends IPlayable> {
        void afterStatPlayEnd(T playable, long duration);
    }

    public interface StatArgs<T> {
        Stat.HitBuilder appendTo(T playable, Stat.HitBuilder builder);
    }

    public interface Callback<T extends IPlayable> {
        void onPause(T playable);

        void onPlay(T playable);

        void onStop(T playable);

        void onProgress(T playable);

        void onLoadStart(T playable);

        void onLoadEnd(T playable);

        void onPlayEnd(T playable);

        void onKicked(@Nullable T playable);

        void onLoadError(T playable);

        void onQueryInfo(PlayStatus status);

        void onAudioSessionId(int id);
    }

    /**
     * Sends the per-item callbacks to onPlayableEvent. Kick, load error, query info and audio
     * session id do nothing unless overridden.
     */
    public abstract static class CallbackAdapter<T extends IPlayable> implements Callback<T> {

        @Override
        public void onPause(T playable) {
            onPlayableEvent(playable);
        }

        @Override
        public void onPlay(T playable) {
            onPlayableEvent(playable);
        }

        @Override
        public void onStop(T playable) {
            onPlayableEvent(playable);
        }

        public abstract void onPlayableEvent(T playable);

        @Override
        public void onProgress(T playable) {
            onPlayableEvent(playable);
        }

        @Override
        public void onLoadStart(T playable) {
            onPlayableEvent(playable);
        }

        @Override
        public void onLoadEnd(T playable) {
            onPlayableEvent(playable);
        }

        @Override
        public void onPlayEnd(T playable) {
            onPlayableEvent(playable);
        }

        @Override
        public void onKicked(@Nullable T playable) {
            // ignore
        }

        @Override
        public void onLoadError(T playable) {
            // ignore
        }

        @Override
        public void onQueryInfo(PlayStatus status) {
            // ignore
        }

        @Override
        public void onAudioSessionId(int id) {
        }
    }
}
