/*
 * Drives one app-wide list player that takes over when the app is in the background. When the app
 * leaves the foreground while audio is playing, the controller activates, syncs its index into the
 * IPlayList with the model's current item and shows a notification; returning to the foreground
 * deactivates it and dismisses the notification. GlobalPlayModel reports every event to a single
 * CompositeCallback, and the controller's own listener sits in it only while active, so
 * auto-advance at play end happens only then. A screen receiver arms a half-hour timer while the
 * screen is off. Covers come from a memory cache or from Glide, and the cover of the following
 * item is preloaded.
 */
package com.draratro.android.player.global;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.au.callevex.PlayCommand;
import com.au.beldelix.scheduling.Asserts;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.shuoshuo.player.IPlayController;
import com.weltezo.android.shuoshuo.player.PlayInfo;
import com.weltezo.android.shuoshuo.player.PlayerNotification;
import com.weltezo.android.util.CoverPreLoader;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.cache.ImageCacheUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.audio.pojo.AudioDetailPlayable;
import com.draratro.android.log.AppLogger;
import com.draratro.android.player.CompositeCallback;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.PlayModel;
import com.draratro.android.stat.Stat;
import com.melbelio.easylib.manager.ActivityManager;

/**
 * 播放模块： 一个全局播放器, 维护列表模式下播放器的顺序.
 * 熄屏超过半个小时后，当前音频播放结束时将不再接着播放下一首。
 */
public class GlobalPlayController implements IPlayController {
    // set once the screen has been off for 30 minutes; the list then stops after the current item
    private boolean stopAfterCurrent;
    /**
     * Source of items by index; null until setPlayList. Changing it deactivates the controller so
     * the index is recomputed on the next activation.
     */
    private IPlayList playList;

    /**
     * Preloads cover URLs ahead of display; its isAttached always answers true.
     */
    private final AlwaysActivePlayModel coverPreloader = new AlwaysActivePlayModel();

    /**
     * Notification cover edge in pixels, 100dp converted once at class load; both the cached
     * scaled bitmap and the Glide center-crop use it.
     */
    private static final int COVER_SIZE = ScreenUtils.dpToPx(100.0F);
    /**
     * Position of the current item in playList; -1 means unknown, either never set or the current
     * playable wasn't found by indexOf in activate().
     */
    private int currentIndex = -1;
    /**
     * Created once and reused, so removeMainCallbacks can cancel the exact Runnable that was
     * posted.
     */
    private Runnable stopCountdownTask;
    /**
     * True between activate() and deactivate(); play, pause, next, prev and cancel do nothing
     * while it is false, and the screen receiver ignores broadcasts.
     */
    private boolean activated;
    private BroadcastReceiver screenReceiver;
    /**
     * Raw-typed dispatcher that GlobalPlayModel reports events to; external callbacks and
     * playModelCallback all hang off it.
     */
    private CompositeCallback callbackDispatcher = new CompositeCallback();
    private PlayModel<IPlayable> playModel = new GlobalPlayModel(callbackDispatcher);

    /**
     * Turns play-model events into list behaviour; it is added to callbackDispatcher in activate()
     * and removed in deactivate().
     */
    private final PlayModel.Callback<AudioDetailPlayable> playModelCallback = new PlayModel.CallbackAdapter() {
        @Override
        public void onPlayableEvent(IPlayable playable) {
            handlePlay((AudioDetailPlayable) playable);
        }

        @Override
        public void onKicked(@Nullable IPlayable playable) {
            handleKicked((AudioDetailPlayable) playable);
        }

        @Override
        public void onLoadError(IPlayable playable) {
            handleLoadError((AudioDetailPlayable) playable);
        }

        @Override
        public void onPlayEnd(IPlayable playable) {
            handlePlayEnd((AudioDetailPlayable) playable);
        }

        // Without the stop flag the next item is played. With it, the index still advances and the
        // notification shows the next item unplayed, or, at the end of the list, the finished item
        // again. The flag is cleared either way, so the half-hour rule stops the list only once.
        public void handlePlayEnd(AudioDetailPlayable playable) {
            super.onPlayEnd(playable);
            if (!stopAfterCurrent) {
                // next() is posted to the main thread rather than called directly inside this
                // callback dispatch.
                AppGlobals.runOnMainThreadDelayed(() -> playNextTrack(), 0);
            } else {
                AppLogger.log("stop play list.");
                // move to the next item without playing it
                AudioDetailPlayable next = playList != null ? playList.get(currentIndex + 1) : null;
                if (next != null) {
                    currentIndex += 1;
                    switchToNext(currentIndex, next);
                } else {
                    resolveCoverInfo(playable);
                }
            }
            stopAfterCurrent = false;
        }

        private void playNextTrack() {
            GlobalPlayController.this.next();
        }

        // Rebuilds the notification for the playable that was current when the model was kicked;
        // resolveCoverInfo ignores a null playable.
        public void handleKicked(@Nullable AudioDetailPlayable playable) {
            resolveCoverInfo(playable);
        }

        public void handlePlay(AudioDetailPlayable playable) {
        }

        public void handleLoadError(AudioDetailPlayable playable) {

        }
    };


    /**
     * Foreground and background switches toggle activation, the notification is given this
     * controller, and the screen receiver is registered on the app context.
     */
    private GlobalPlayController() {
        ActivityManager.getInstance().addForegroundListener(new ActivityManager.ForegroundListener() {
            @Override
            public void onForeground(Activity activity) {
                deactivate();
            }

            @Override
            public void onBackground(Activity activity) {
                // Activates only if audio is playing as the app leaves the foreground; a paused
                // player stays inactive and gets no notification.
                if (isPlaying()) activate();
            }
        });
        PlayerNotification.getInstance().setPlayController(this);
        registerScreenReceiver();
    }

    public static GlobalPlayController getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance() call, under the JVM's
     * class-initialisation lock.
     */
    private static class InstanceHolder {
        private static GlobalPlayController instance = new GlobalPlayController();
    }

    public PlayModel<IPlayable> getPlayModel() {
        return playModel;
    }

    public void setPlaySource(String playSource) {
        playModel.setPage(playSource);
    }

    public <T extends IPlayable> void addCallback(PlayModel.Callback<T> callback) {
        callbackDispatcher.addCallback(callback);
    }

    public <T extends IPlayable> void removeCallback(PlayModel.Callback<T> callback) {
        callbackDispatcher.removeCallback(callback);
    }

    private PlayInfo buildInfo(Context context, AudioDetailPlayable playable) {
        PlayInfo info = new PlayInfo();
        // Nickname shown with a full-width at-sign prefix.
        info.artist = "＠" + playable.getNickName();
        info.nextEnabled = hasNext();
        info.prevEnabled = hasPrev();
        info.title = playable.getTitle();
        info.playing = playable.playing();
        // When this yields no cover, resolveCoverInfo falls back to loading the URL through Glide.
        info.cover = ImageCacheUtils.loadScaledBitmap(context, playable.getCoverUrl(), COVER_SIZE, COVER_SIZE);
        return info;
    }

    /**
     * Clears any pending stop flag, resyncs currentIndex with the model's current playable
     * (indexOf gives -1 if it isn't in the list), shows the notification, then starts listening
     * for model events.
     */
    private void activate() {
        if (!activated) {
            AppLogger.log("Activated");
            activated = true;
            stopAfterCurrent = false;
            AudioDetailPlayable playable = (AudioDetailPlayable) playModel.getCurrentPlayable();
            Asserts.assertTrue(playable != null);
            if (playable != null && playList != null) {
                currentIndex = playList.indexOf(playable);
                resolveCoverInfo(playable);
            }
            registerCallback(playModelCallback);
        }
    }

    private void deactivate() {
        if (activated) {
            AppLogger.log("Deactivated");
            activated = false;
            unregisterCallback(playModelCallback);
            PlayerNotification.getInstance().dismiss();
            // stopAfterCurrent itself is left as is here; the next activate() clears it.
            cancelStopCountdown();
        }
    }

    public void registerCallback(PlayModel.Callback callback) {
        callbackDispatcher.addCallback(callback);
    }

    public void unregisterCallback(PlayModel.Callback callback) {
        callbackDispatcher.removeCallback(callback);
    }

    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver stays registered for the process, so broadcasts also arrive
                    // while inactive; they are dropped here.
                    if (intent == null || TextUtils.isEmpty(intent.getAction()) || !activated)
                        return;
                    switch (intent.getAction()) {
                        case Intent.ACTION_SCREEN_ON:
                            AppLogger.log("cancel counting down");
                            cancelStopCountdown();
                            break;
                        case Intent.ACTION_SCREEN_OFF:
                            AppLogger.log("start count down to stop play list");
                            startStopCountdown();
                            break;
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            AppGlobals.getAppContext().registerReceiver(screenReceiver, filter);
        }
    }

    private void cancelStopCountdown() {
        if (stopCountdownTask != null) AppGlobals.removeMainCallbacks(stopCountdownTask);
    }

    private void startStopCountdown() {
        // Cancelling first makes repeated screen-off events restart the window instead of stacking
        // timers.
        cancelStopCountdown();
        if (stopCountdownTask == null) stopCountdownTask = () -> markStopAfterCurrent();
        // 30 * 60000 = 1,800,000, the half hour from the class comment in milliseconds.
        AppGlobals.runOnMainThreadDelayed(stopCountdownTask, 30 * 60000);
    }

    private void markStopAfterCurrent() {
        stopAfterCurrent = true;
        AppLogger.log("set stop play list flag");
    }

    public void setPlayList(IPlayList playList, String pageFlag) {
        // Compared by reference; passing the same list again neither logs nor deactivates.
        if (this.playList != playList) {
            this.playList = playList;
            AppLogger.log("set play list to :%s", playList);
            PlayerNotification.getInstance().setActivityClassName(pageFlag);
            deactivate();
        }
    }

    @Override
    public boolean isPlaying() {
        return playModel.isPlaying();
    }

    @Override
    public void play() {
        if (playList == null || !activated) {
            return;
        }
        int index = this.currentIndex;
        // An unknown index (-1) starts the list from its first item.
        if (index < 0) index = 0;
        AudioDetailPlayable playable = playList.get(index);
        if (playable != null) {
            currentIndex = index;
            // A stored position is resumed only when the playable isn't already the model's
            // current one; otherwise progress stays 0 and no seek is sent.
            double progress = playModel.getCurrentPlayable() != playable && playable.progress() > 0 ? playable.progress() : 0;
            playModel.play2(playable);
            if (progress > 0) {
                // Progress is treated as a percent: duration 200000 and progress 25 seek to 200000
                // * 25 / 100 = 50000.
                PlayCommand.builder(playModel.getPlayerId()).seek((long) (playable.duration() * ((float) progress) / 100f)).send();
            }
            resolveCoverInfo(playable);
        }
    }

    @Override
    public void pause() {
        if (!activated) {
            return;
        }
        playModel.pause2();
        // getCurrentPlayable() may be null, and resolveCoverInfo then does nothing.
        resolveCoverInfo((AudioDetailPlayable) playModel.getCurrentPlayable());
    }

    @Override
    public void cancel() {
        if (!activated) {
            return;
        }
        release();
    }

    public void release() {
        // Unlike cancel(), this runs whether or not the controller is active.
        playModel.release();
        deactivate();
    }

    @Override
    public void next() {
        if (playList == null || !activated) {
            return;
        }
        // With an unknown index (-1) next() does nothing, while play() would start at item 0.
        if (this.currentIndex < 0) return;
        int hitPosition = currentIndex + 1;
        AudioDetailPlayable next = playList.get(hitPosition);
        if (next != null) {
            this.currentIndex += 1;
            playModel.play2(next);
            switchToNext(currentIndex, next);
        }
    }

    @Override
    public boolean hasNext() {
        if (playList == null) return false;
        // With index -1 and a non-empty list, the check below asks for item 0.
        if (currentIndex == -1 && playList.isEmpty()) return false;
        AudioDetailPlayable next = playList.get(this.currentIndex + 1);
        return next != null;
    }

    @Override
    public boolean hasPrev() {
        // Based only on the index; the list isn't consulted.
        return currentIndex > 0;
    }

    @Override
    public void prev() {
        if (playList == null || !activated) {
            return;
        }
        if (this.currentIndex <= 0) return;
        int hitPosition = currentIndex - 1;
        AudioDetailPlayable next = playList.get(hitPosition);
        if (next != null) {
            this.currentIndex -= 1;
            playModel.play2(next);
            switchToPrevious(currentIndex, next);
        }
    }

    private void switchToPrevious(int index, AudioDetailPlayable playable) {
        playList.onSwitchToPrev(index);
        // Unlike switchToNext, nothing is preloaded here.
        resolveCoverInfo(playable);
    }

    private void switchToNext(int index, AudioDetailPlayable playable) {
        playList.onSwitchToNext(index);
        // hasCover() is true only when buildInfo found a cached bitmap; then the following cover
        // is preloaded now, otherwise the Glide listener preloads it once this cover arrives.
        boolean hitMemoryCache = resolveCoverInfo(playable).hasCover();
        if (hitMemoryCache) {
            preloadCover(index + 1);
        }
    }

    private void preloadCover(int index) {
        if (playList != null) {
            AudioDetailPlayable playable = playList.get(index);
            if (playable != null && !TextUtils.isEmpty(playable.getCoverUrl())) {
                coverPreloader.enqueue(playable.getCoverUrl());
            }
        }
    }

    /**
     * Builds notification info for the playable, shows it at once and returns it; a null playable
     * gives null and shows nothing. On a cache miss the notification first appears without a cover
     * and is shown again once Glide delivers one.
     */
    private PlayInfo resolveCoverInfo(AudioDetailPlayable playable) {
        if (playable != null) {
            Context context = AppGlobals.getAppContext();
            PlayInfo info = buildInfo(context, playable);
            if (!info.hasCover()) {
                Glide.with(context).asBitmap().apply(RequestOptions.priorityOf(Priority.IMMEDIATE)).load(playable.getCoverUrl())
                        .listener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException glideException, Object o, Target target, boolean b) {
                                // Returning false lets Glide handle the failure normally; the
                                // notification keeps no cover.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model,
                                                           Target target, DataSource source, boolean isFirstResource) {
                                return onBitmapReady((Bitmap) resource, model, target, source, isFirstResource);
                            }

                            public boolean onBitmapReady(Bitmap resource, Object model,
                                                         Target<Bitmap> target, DataSource source, boolean isFirstResource) {
                                AppLogger.log("onResourceReady," + source + " , url:" + playable.getCoverUrl());
                                // Center-crops the decoded bitmap to a COVER_SIZE square using
                                // Glide's bitmap pool, then reshows the same info object.
                                info.cover = TransformationUtils.centerCrop(Glide.get(context).getBitmapPool(), resource, COVER_SIZE, COVER_SIZE);
                                PlayerNotification.getInstance().show(info);
                                if (playList != null) {
                                    int index = playList.indexOf(playable);
                                    if (index >= 0) preloadCover(index + 1);
                                }
                                // false lets Glide go on handling the resource as usual.
                                return false;
                            }
                        }).preload();
            }
            PlayerNotification.getInstance().show(info);
            return info;
        }
        return null;
    }

    private static class AlwaysActivePlayModel extends CoverPreLoader {

        public AlwaysActivePlayModel() {
            super(null);
        }

        @Override
        protected boolean isAttached() {
            return true;
        }
    }

    private static class GlobalPlayModel extends PlayModel<IPlayable> {
        public GlobalPlayModel(Callback callback) {
            super("global", "", (playable, hitBuilder) -> {
                return fillStatParams(playable, hitBuilder);
            }, callback);
        }

        /**
         * Adds the audio's business type and post id to each stat hit for AudioDetailPlayable
         * items; other playables pass through untouched.
         */
        private static Stat.HitBuilder fillStatParams(IPlayable playable, Stat.HitBuilder hitBuilder) {
            if (playable instanceof AudioDetailPlayable) {
                AudioDetailPlayable detailPlayable = (AudioDetailPlayable) playable;
                hitBuilder.put("qe_type", detailPlayable.getAudioBizType());
                hitBuilder.put("qe_post_id", detailPlayable.getAudioPostId());
            }
            return hitBuilder;
        }

        // keeps the current playable after being kicked, marked as not playing
        @Override
        protected void notifyKicked() {
            // The current playable is saved and set to not playing, then restored after
            // super.notifyKicked(), so whatever the base class does to currentPlayable, the same
            // item stays current.
            IPlayable current = currentPlayable;
            if (current != null) current.playing(false);
            super.notifyKicked();
            currentPlayable = current;
        }
    }

}
