/*
 * Ramps an ExoPlayerWrapper's volume on its own HandlerThread. fade sets the start volume, then a
 * task adds a fixed step every 40 ms until the target is reached or passed. cancelFade, or a newer
 * fade, stops it.
 */
package com.au.callevex;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.au.callevex.exo.ExoPlayerWrapper;

public class VolumeFader {

    private ExoPlayerWrapper player;
    private HandlerThread thread;
    private Handler handler;
    private Runnable fadeTask;
    private float stepVolume;


    public VolumeFader(ExoPlayerWrapper wrapper) {
        this.player = wrapper;

        thread = new HandlerThread("Exo-Fade-Thread");
        thread.start();

        Looper looper = thread.getLooper();

        handler = new Handler(looper);
    }


    public synchronized void fade(final float from, final float to, long duration) {
        cancelFade();

        // volume change per 40 ms tick
        stepVolume = 40.0f / duration * (to - from);

        // Example: fading from 0 to 1 over 400 ms gives a step of 0.1, so about ten ticks reach 1.
        // Equal from and to give a step of 0, and the task stops after one tick.
        fadeTask = new Runnable() {
            @Override
            public void run() {
                synchronized (VolumeFader.this) {
                    // A task that was replaced by a later fade, or cleared by cancelFade, may
                    // still run once; this check turns that run into a no-op.
                    if (fadeTask != this) {
                        return;
                    }
                    float volnew = player.getVolume() + stepVolume;
                    player.setVolume(volnew);

                    // The task is rescheduled only while the new volume has not yet reached to.
                    if (stepVolume > 0 ? volnew < to : volnew > to) {
                        handler.postDelayed(this, 40L);
                    }
                }
            }
        };
        handler.postDelayed(fadeTask, 40L);

        // Runs right after posting, well before the first tick 40 ms later, so stepping starts
        // from 'from' rather than from the current volume.
        player.setVolume(from);

    }


    public synchronized void cancelFade(){
        if(fadeTask != null){
            handler.removeCallbacks(fadeTask);
            fadeTask = null;
        }
    }
}
