/*
 * Wraps RxJava interval streams used as timers. startCountdown pushes each tick to a callback on
 * the main thread and ignores errors. countdownSeconds returns a stream that counts down to zero,
 * and dispose stops a subscription returned by startCountdown.
 */
package com.draratro.android.utils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class RXTimer {
    public interface Callback {
        void tick(long leftValue);
    }

    /**
     * The callback gets the tick index, which counts up from 0. The first tick comes at once, then
     * one per interval, until the returned Disposable is disposed.
     */
    public static Disposable startCountdown(long intervalInMills, final Callback callback) {
        return io.reactivex.Observable.interval(0L, intervalInMills, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                               @Override
                               public void accept(Long aLong) throws Exception {
                                   callback.tick(aLong);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // 忽略错误
                            }
                        }
                );
    }

    public static void dispose(Disposable disposable) {
        // Null or already-disposed handles are skipped, so calling this twice is harmless.
        if (disposable != null && disposable.isDisposed() == false) {
            disposable.dispose();
        }
    }

    /**
     * Emits intervalInSeconds + 1 values, one per second, starting at once, then completes. For
     * example, 3 gives 3, 2, 1, 0. No scheduler is set, so values arrive on RxJava's default
     * computation scheduler for interval.
     */
    public static io.reactivex.Observable<Integer> countdownSeconds(int intervalInSeconds) {
        return io.reactivex.Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .take(intervalInSeconds + 1)
                .map((Long aLong) -> {
                    return intervalInSeconds - aLong.intValue();
                });
    }
}
