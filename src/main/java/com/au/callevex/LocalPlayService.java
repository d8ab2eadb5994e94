/*
 * Turns PlayCommand objects into calls on a shared ExoPlayerWrapper, and reports command results
 * and player progress as PlayEvent posts on the default EventBus. execCmd dispatches on the
 * command type. Play and resume load a key-to-url map into the player as a playlist, after
 * resolveUrls swaps in MediaCache paths and buildUris converts the values. The fields currentId
 * and urls record which global id owns the player and which keys its playlist came from, so player
 * callbacks are reported under that id with the matching key as tag. Most command replies carry
 * the command type as code and 0 for success or 1 for refusal in reserved.
 */
package com.au.callevex;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;

import cn.uc.android.library.log.Logger2;
import com.au.callevex.exo.ExoPlayerWrapper;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LocalPlayService implements IPlayService {
    private Context context;

    /**
     * Keys are caller tags and values are urls, cached paths or raw resource ids as decimal
     * strings; it is always filled by resolveUrls or set to an empty LinkedHashMap, so iteration
     * order fixes playlist order.
     */
    private Map<String, String> urls;
    /**
     * Global id of the command that last loaded a playlist; pause, stop, seek and status are
     * refused unless their id matches it, ignoring case.
     */
    private String currentId;
    private ExoPlayerWrapper player;
    private VolumeFader fader;

    public LocalPlayService(Context context) {
        this.context = context;
    }

    /**
     * Binds the shared wrapper instance and attaches playListener on first use; later calls do
     * nothing.
     */
    private void initPlayer() {
        if (player == null) {
            player = ExoPlayerWrapper.getInstance();
            player.setPlayListener(this.playListener);
        }
    }

    // Forwards player callbacks as events for the current global id, tagged with the key of the url
    private ExoPlayerWrapper.PlayListener playListener = new ExoPlayerWrapper.PlayListener() {
        @Override
        public void onReady(String url, long des) {
            postEvent(currentId, findKeyByValue(url), 51, des);
        }

        @Override
        public void onEnded(String url) {
            postEvent(currentId, findKeyByValue(url), 52, 0);

        }

        @Override
        public void onPeriodReleased(String url) {
            postEvent(currentId, findKeyByValue(url), 59, 0);

        }

        @Override
        public void onPositionDiscontinuity(String url, int reason) {
            postEvent(currentId, findKeyByValue(url), 60, reason);

        }

        @Override
        public void onLoadingChanged(String url, boolean isLoading) {
            // Loading state is encoded as 1 or 0 in reserved.
            postEvent(currentId, findKeyByValue(url), 53, isLoading ? 1 : 0);

        }

        @Override
        public void onBuffering(String url, long des) {
            postEvent(currentId, findKeyByValue(url), 54, des);

        }

        @Override
        public void onPosition(String url, long des) {
            postEvent(currentId, findKeyByValue(url), 55, des);

        }

        @Override
        public void onIdle(String url) {
            postEvent(currentId, findKeyByValue(url), 55, 0);
        }

        @Override
        public void onLoadError(String url) {
            postEvent(currentId, findKeyByValue(url), 57, 0);

        }

        @Override
        public void onAudioSessionId(String url, int sessionId) {
            postEvent(currentId, findKeyByValue(url), 58, sessionId);

        }
    };

    /**
     * Returns the key of the first entry whose value equals url, ignoring case, or an empty tag
     * when no list is loaded or nothing matches, so the event is still posted.
     */
    private String findKeyByValue(String url) {
        if (urls == null || urls.isEmpty())
            return "";
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            if (url.equalsIgnoreCase(entry.getValue()))
                return entry.getKey();
        }
        return "";
    }

    /**
     * Each value becomes a Uri in map order: a value that parses as an int, such as "123", is
     * treated as a raw resource id, and anything else, such as a file path or http url, goes to
     * Uri.parse. Requires urls to be non-null.
     */
    private List<Uri> buildUris() {
        List<Uri> uris = new ArrayList<>();
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            String url = entry.getValue();
            Uri uri = null;
            try {
                int res = Integer.parseInt(url);
                uri = RawResourceDataSource.buildRawResourceUri(res);
            } catch (Throwable t) {
                uri = Uri.parse(url);
            }
            uris.add(uri);
        }
        return uris;
    }

    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only permanent or transient loss is handled; gains and ducking are ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                long pos = 0;
                if (player != null) {
                    // Position is read before pausing, then the owner is told it was paused (code
                    // 1) and stopped at that position (code 50).
                    pos = player.getPosition();
                    player.setPlaying(false);
                }
                if (!TextUtils.isEmpty(currentId)) {
                    sendEvent(currentId, 1, 0);
                    sendEvent(currentId, 50, pos);
                }
            }
        }
    };

    /**
     * Must run after initPlayer, since the fader is constructed with the current player reference.
     */
    private void initFader() {
        if (fader == null) {
            fader = new VolumeFader(player);
        }
    }

    @Override
    public void execCmd(PlayCommand command) {
        if (command == null) {
            Logger2.error("Play-localService", "Invalid play command");
            return;
        }
        switch (command.getType()) {
            case 0: { // play
                Map<String, String> temp = command.getUrls();
                //没有播放器，或者url为空，直接返回
                if (player == null && (temp == null || temp.isEmpty())) {
                    sendEvent(command.getGlobalId(), command.getType(), 1);
                    return;
                }
                initPlayer();
                /**
                 * play命令可以通过globalId或tag设置多音源，首次调用可以传入url列表，
                 * 如果globalId不同，或urls不为空，则覆盖上次的列表
                 */
                boolean changed = false;
                // Reloads when the id differs or new urls are given. The same id without urls
                // keeps the list and falls to the rewind branch below. A new id with null urls
                // loads an empty playlist.
                if (!command.getGlobalId().equalsIgnoreCase(currentId) || (temp != null && !temp.isEmpty())) {
                    // Read before setPlaylist so the previous owner's stop event reports where it
                    // was.
                    long pos = player.getPosition();
                    String oldId = currentId;
                    currentId = command.getGlobalId();
                    urls = temp != null ? resolveUrls(temp) : new LinkedHashMap<String, String>();
                    player.setLooping(command.isLooping());
                    try {
                        player.setPlaylist(buildUris());
                        // If setPlaylist throws, changed stays false, so volume and playing are
                        // left alone, yet success is still replied below.
                        changed = true;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(oldId)) {
                        // The previous owner gets code 50 only when the id really changed, not on
                        // a same-id reload with new urls.
                        if (!command.getGlobalId().equalsIgnoreCase(oldId))
                            //播放对象已切换，发送stop给UI展示
                            sendEvent(oldId, 50, pos);
                    }
                }
                if (command.isRequestFocus())
                    requestAudioFocus2();
                if (changed) {
                    if (command.isFadeIn()) {
                        initFader();
                        // Ramps from 0 up to the command volume over a span of 2400 in
                        // VolumeFader's unit.
                        fader.fade(0, command.getVolume(), 2400);
                    } else {
                        player.setVolume(command.getVolume());
                    }
                    player.setPlaying(true);
                } else if (player.getPlaybackState() == 4) { // ended
                    player.seekTo(0);
                }
                sendEvent(command.getGlobalId(), command.getType(), 0);
                break;
            }
            case 1: { // pause
                if (command.getGlobalId().equalsIgnoreCase(currentId) && player != null) {
                    if (player.isPlaying()) {
                        // The fader is cancelled before pausing so an ongoing fade stops along
                        // with playback; the position event (code 55) is sent even if already
                        // paused.
                        if (fader != null)
                            fader.cancelFade();
                        player.setPlaying(false);
                    }
                    sendEvent(command.getGlobalId(), 55, player.getPosition());
                    sendEvent(command.getGlobalId(), command.getType(), 0);
                } else {
                    sendEvent(command.getGlobalId(), command.getType(), 1);
                }
                break;
            }
            case 2: { // stop
                if (command.getGlobalId().equalsIgnoreCase(currentId) && player != null) {
                    // Success is replied before stopping; an ended track is not stopped again and
                    // gets no position event.
                    sendEvent(command.getGlobalId(), command.getType(), 0);
                    if (player != null) {
                        if (player.getPlaybackState() != 4) { // not ended
                            sendEvent(command.getGlobalId(), 55, player.getPosition());
                            player.stop();
                            if (fader != null)
                                fader.cancelFade();
                        }

                    }

                } else {
                    sendEvent(command.getGlobalId(), command.getType(), 1);
                }
                break;
            }
            case 3: { // seek
                if (command.getGlobalId().equalsIgnoreCase(currentId) && player != null) {
                    player.seekTo(command.getSeekPosition());
                    sendEvent(command.getGlobalId(), command.getType(), 0);
                } else {
                    sendEvent(command.getGlobalId(), command.getType(), 1);
                }
                break;
            }
            case 4: { // stop all
                // Stop-all ignores the command's id for stopping: it stops whatever the player
                // holds, sends the old owner code 2 before and code 50 with the prior position
                // after, and replies to the caller's id. currentId is kept, so the old owner can
                // still seek or resume.
                if (command.isRequestFocus())
                    requestAudioFocus2();
                if (player != null) {
                    long pos = player.getPosition();
                    String oldId = currentId;
                    if (fader != null)
                        fader.cancelFade();
                    if (!TextUtils.isEmpty(oldId))
                        sendEvent(oldId, 2, 0);
                    player.stop();
                    if (!TextUtils.isEmpty(oldId))
                        sendEvent(oldId, 50, pos);
                    sendEvent(command.getGlobalId(), command.getType(), 0);
                }
            }
            break;
            case 5: { // resume
                //播放引擎存在，url列表不为空
                if (player != null && urls != null && !urls.isEmpty()) {
                    //resume如果globalId不匹配，自动切换为play
                    if (!command.getGlobalId().equalsIgnoreCase(currentId) && command.isResumeAsPlay()) {
                        command.setType(0);
                        execCmd(command);
                        return;
                    }
                    Map map = command.getUrls();
                    int state = player.getPlaybackState();
                    //重播或者切换新的播放列表
                    if (state == 4 || state == 1) { // ended or idle
                        //停止后切换新的播放列表URL
                        if (map == null || map.isEmpty()) {
                            sendEvent(command.getGlobalId(), command.getType(), 1);
                            break;
                        }
                        urls = resolveUrls(map);
                        player.setLooping(command.isLooping());
                        try {
                            player.setPlaylist(buildUris());
                        } catch (Throwable t) {
                            t.printStackTrace();
                            sendEvent(command.getGlobalId(), command.getType(), 1);
                            break;
                        }
                        player.setVolume(command.getVolume());
                        player.setPlaying(true);
                        sendEvent(command.getGlobalId(), command.getType(), 0);
                        break;
                    }
                    //从暂停恢复播放
                    if (command.isRequestFocus())
                        requestAudioFocus2();
                    // The playlist is intact, so only playback is restarted.
                    player.setPlaying(true);
                    sendEvent(command.getGlobalId(), command.getType(), 0);
                    break;
                }
                sendEvent(command.getGlobalId(), command.getType(), 1);
                break;
            }
            case 20: { // request status
                // Status replies use the current uri as tag, attach a PlayStatus snapshot and fix
                // reserved at 1.
                if (!command.getGlobalId().equalsIgnoreCase(currentId) || player == null) {
                    sendEvent(command.getGlobalId(), command.getType(), 1);
                    return;
                }

                PlayStatus status = new PlayStatus();
                status.url = player.getCurrentUri();
                status.duration = player.getDuration();
                status.position = player.getPosition();
                status.state = player.getPlaybackState();
                status.playing = player.isPlaying();
                status.audioSessionId = player.getAudioSessionId();
                PlayEvent event = new PlayEvent(command.getGlobalId(), status.url);
                event.code = command.getType();
                event.status = status;
                event.reserved = 1;
                EventBus.getDefault().post(event);
                break;
            }
            case 21: { // cache
                // Sends no event; resolveUrls picks up the cached file later by its url.
                new MediaCache(context).cacheFile(command.getCacheUrl(), command.getCacheName(), command.getCacheDir());
                break;
            }
        }
    }

    /**
     * Keeps the keys and order of map, replacing each url with its cached path when MediaCache
     * returns a non-empty one; for example, an http url that has been cached becomes its local
     * path, otherwise it is kept as given.
     */
    private LinkedHashMap<String, String> resolveUrls(Map<String, String> map) {
        MediaCache cache = new MediaCache(context);
        LinkedHashMap<String, String> urls = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String cached = cache.getCachedPath(entry.getValue());
            if (!TextUtils.isEmpty(cached))
                urls.put(entry.getKey(), cached);
            else
                urls.put(entry.getKey(), entry.getValue());
        }
        return urls;
    }


    /**
     * Command replies carry an empty tag, while player callbacks carry the playlist key.
     */
    private void sendEvent(String id, int type, long reserved) {
        postEvent(id, "", type, reserved);
    }

    private void postEvent(String id, String tag, int type, long reserved) {
        PlayEvent event = new PlayEvent(id, tag);
        event.code = type;
        event.reserved = reserved;
        EventBus.getDefault().post(event);
    }

    private boolean requestAudioFocus2() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Asks for permanent focus on the music stream with focusListener as the callback and
        // returns whether it was granted.
        boolean result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return result;
    }
}
