/*
 * Fans each player event out to a list of registered callbacks, so one PlayModel.Callback slot can
 * feed many listeners. Registration and dispatch can interleave, because the copy-on-write list
 * lets a dispatch loop run over a snapshot while callbacks are added or removed. Each listener
 * call is wrapped so that a throwing listener doesn't stop the others from hearing the event.
 */
package com.draratro.android.player;

import androidx.annotation.Nullable;

import com.au.callevex.PlayStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CompositeCallback<T extends IPlayable> implements PlayModel.Callback<T> {
    /**
     * Copy-on-write: each add or remove copies the array, and iteration sees the list as it was
     * when the loop began, so a callback that unregisters itself mid-dispatch doesn't disturb the
     * loop.
     */
    private List<PlayModel.Callback<T>> callbacks = new CopyOnWriteArrayList<>();

    public void addCallback(PlayModel.Callback<T> callback) {
        // Duplicates (by equals) are skipped, and the dispatcher refuses to hold itself, which
        // would otherwise recurse without end on the first event.
        if (!callbacks.contains(callback) && this != callback) callbacks.add(callback);
    }

    public void removeCallback(PlayModel.Callback<T> callback) {
        callbacks.remove(callback);
    }

    @Override
    public void onPause(T playable) {
        for (PlayModel.Callback<T> callback : callbacks) {
            // Any Throwable from one listener, Errors included, is swallowed so later listeners
            // still receive the event; every method below repeats this pattern.
            try {
                callback.onPause(playable);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onPlay(T playable) {
        for (PlayModel.Callback<T> callback : callbacks) {
            try {
                callback.onPlay(playable);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onStop(T playable) {
        for (PlayModel.Callback<T> callback : callbacks) {
            try {
                callback.onStop(playable);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onProgress(T playable) {
        for (PlayModel.Callback<T> callback : callbacks) {
            try {
                callback.onProgress(playable);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onLoadStart(T playable) {
        for (PlayModel.Callback<T> callback : callbacks) {
            try {
                callback.onLoadStart(playable);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onLoadEnd(T playable) {
        for (PlayModel.Callback<T> callback : callbacks) {
            try {
                callback.onLoadEnd(playable);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onPlayEnd(T playable) {
        for (PlayModel.Callback<T> callback : callbacks) {
            try {
                callback.onPlayEnd(playable);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onLoadError(T playable) {
        for (PlayModel.Callback<T> callback : callbacks) {
            try {
                callback.onLoadError(playable);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onKicked(@Nullable T playable) {
        for (PlayModel.Callback<T> callback : callbacks) {
            try {
                callback.onKicked(playable);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onAudioSessionId(int audioSessionId) {
        for (PlayModel.Callback<T> callback : callbacks) {
            try {
                callback.onAudioSessionId(audioSessionId);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onQueryInfo(PlayStatus info) {
        for (PlayModel.Callback<T> callback : callbacks) {
            try {
                callback.onQueryInfo(info);
            } catch (Throwable ignored) {
            }
        }
    }
}
